package com.zalvovel.client;

import com.zalvovel.Feed;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountStore;
import com.zalvovel.client.account.ApiError;
import com.zalvovel.client.account.Versions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the mod's own helpers hold: clipping, id and version order, templates, the account file, error texts. */
class OwnRulesTest {

    @Test
    void clipNeverWiderThanItsWidth() {
        Font font = new Font();
        String nick = "Алмазный Король из шахты";
        assertSame(nick, FeedUtil.clip(font, nick, font.width(nick)));
        for (int max = 1; max < font.width(nick); max++) {
            String c = FeedUtil.clip(font, nick, max);
            assertTrue(font.width(c) <= max, max + ": " + c);
            if (max > 20) assertTrue(c.endsWith("…") && nick.startsWith(c.substring(0, c.length() - 1)), c);
        }
        assertEquals("", FeedUtil.clip(font, null, 50));
        assertEquals("", FeedUtil.clip(font, nick, 0));
        assertEquals("", FeedUtil.clip(font, nick, -5));
    }

    @Test
    void notificationIdsOrderAsNumbers() {
        List<String> ids = new ArrayList<>(Arrays.asList("12", null, "9", "100", " ", "0099", "99999999999999999999"));
        ids.sort(NotificationOrder::compare);
        assertEquals(Arrays.asList(null, " ", "9", "12", "0099", "100", "99999999999999999999"), ids);
        assertEquals(0, NotificationOrder.compare("007", "7"));
        assertEquals("0", NotificationOrder.initialCursor(null));
        assertEquals("42", NotificationOrder.initialCursor("42"));
    }

    @Test
    void templatesFillInOnePass() {
        // Server text holding a placeholder is not filled again; unknown placeholders stay.
        assertEquals("→ «{author}» {x}", MessageTemplate.render("→ «{post}» {x}", Map.of("post", "{author}", "author", "bob")));
        assertEquals("bob: $1 \\o/", MessageTemplate.render("{author}: {message}", Map.of("author", "bob", "message", "$1 \\o/")));
        assertEquals("", MessageTemplate.render(null, Map.of()));
    }

    @Test
    void versionsOrder() {
        assertEquals(0, Versions.compare("1.2", "1.2.0"));
        assertTrue(Versions.compare("1.9.0", "1.10.0") < 0);
        assertTrue(Versions.compare("1.0.0-beta", "1.0.0") < 0);
        assertTrue(Versions.compare("1.0.0-beta", "1.0.0-beta.2") < 0);
        assertTrue(Versions.compare("1.0.0-2", "1.0.0-alpha") < 0);
        assertEquals(0, Versions.compare("1.0.0+mc26.1", "1.0.0"));
        assertTrue(Versions.compare(null, "0.1") < 0);
        assertDoesNotThrow(() -> Versions.compare("garbage..-+", "v1.x"));
        // The mod's own version comes from its metadata, filtered from the pom.
        assertTrue(Feed.clientVersion().matches("\\d+\\.\\d+\\.\\d+.*") && !Feed.clientVersion().equals("0.0.0"), Feed.clientVersion());
    }

    @Test
    void accountFileRoundTrip(@TempDir Path dir) throws Exception {
        AccountStore store = new AccountStore(AccountStore.defaultFile(dir));
        assertNull(store.load());
        AccountStore.Data d = new AccountStore.Data();
        d.key = "k3y";
        d.account = new AccountApi.Account("U-1", "alex", "Алекс", 5L, true, false, null, null, null, null,
                "skin", null, "abc", false, true);
        store.save(d);
        assertTrue(Files.isRegularFile(dir.resolve("config/feed-account.json")));
        AccountStore.Data back = store.load();
        assertEquals("k3y", back.key);
        assertEquals(d.account, back.account);
        store.clear();
        assertNull(store.load());
        // A file without a key holds no session.
        Files.writeString(dir.resolve("config/feed-account.json"), "{\"key\":\"\"}");
        assertNull(store.load());
    }

    @Test
    void errorMessages() {
        assertEquals("Can't reach the server.", new FeedApiException(new ApiError(new IOException())).userMessage().getString());
        assertEquals("Too long", new FeedApiException(400, "Too long").userMessage().getString());
        assertEquals(Component.translatable("feed.account.error.http", 502).getString(),
                new FeedApiException(502, "").userMessage().getString());
        assertEquals("Something went wrong.", FeedApiClient.unwrap(new CompletionException(new IllegalStateException())).userMessage().getString());
        assertNotEquals("feed.screen.error.bad_reaction", new FeedApiException(400, "bad_reaction").userMessage().getString());
        // A CommunityApi failure reaching unwrap keeps its ApiError's text.
        assertEquals("Nope", FeedApiClient.unwrap(new CompletionException(new ApiError(403, "forbidden", "Nope", null))).userMessage().getString());
        assertEquals(Component.translatable("feed.mod.error.gone").getString(),
                ModerationApi.describe(new CompletionException(new ApiError(404, "not_found", "No open report on this.", null))).getString());
        assertNotEquals("feed.mod.error.gone", Component.translatable("feed.mod.error.gone").getString());
    }
}
