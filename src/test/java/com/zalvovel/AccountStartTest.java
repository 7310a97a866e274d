/*
 * Starts the game once on a prepared world and checks what it reads at launch: a stored session
 * whose tag another account took, a server asking for a newer client, and a hand-edited settings
 * file. The shared fields and helpers come from GameTest by static import, not by inheritance, so
 * GameTest's own startup does not run here. The tests run in method-name order, and each one
 * continues from the screen the last one left.
 */
package com.zalvovel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountStore;

import feedstub.server.FeedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zalvovel.GameTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A later start of the game: the settings file edited by hand, a stored session whose tag was claimed
 * meanwhile, and a server that needs a newer client. Its own start, since all of it is read at start.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AccountStartTest {
    static String steveId;

    @BeforeAll
    static void start() throws Exception {
        server = FeedServer.start(443, "2.0.0", "2.1.0");
        gameDir = Files.createTempDirectory("feed-game");
        AccountApi.Session steve = as(null).register("steve", "Steve").join(), dave = as(null).register("dave", "Dave").join();
        steveId = steve.account().id();
        // Dave links a Discord account named Steve first, because a Discord name that matches a
        // tag lets the next call take @steve while steve still holds it, as in AccountTest's claim
        // flow. Steve therefore starts the game with a lost tag.
        authorize(as(dave.key()).discordStart(false).join().url(), "Steve");
        as(dave.key()).setTag("steve").join();
        AccountStore.Data stored = new AccountStore.Data();
        stored.key = steve.key();
        stored.account = steve.account();
        new AccountStore(AccountStore.defaultFile(gameDir)).save(stored);
        Files.writeString(gameDir.resolve("config/feed-fabric.json"),
                "{\"showInventoryButton\": false, \"theme\": \"nether\", \"maxVisibleToasts\": 9}");
        game = Main.launch("--loader", "fabric", "--gameDir", gameDir.toString(), "--username", "Steve",
                "--uuid", "069a79f4-44e9-4726-a5be-fca90e38aaf5", "--xuid", "2535400000000001");
    }

    @AfterAll
    static void stop() {
        game.quit();
        server.stop();
    }

    @Test
    void a6RefreshSkinSyncAndLostTag() {
        game.run("/join");
        game.key("J");
        // Searching from index 0 finds the toast even if it was printed during the join, before
        // this method looked.
        printed("[toast] Tag lost | Your tag @steve was claimed", 0);
        until(() -> "069a79f444e94726a5befca90e38aaf5".equals(server.store().accounts().get(steveId).skin), "skin not synced");
        until("@steve_");
        tap("Profile");
        tap("Settings");
        // At the default window (240 high) the notice and the account row are on screen.
        until("Your tag @steve was claimed by its Discord");
        until("so you got a new one.");
        // The Log out row is taken as 12 high, so its y plus 12 must fit in the 240-high window: y
        // 228 passes and 229 fails.
        assertTrue(at("Log out")[1] + 12 <= 240, game.screen());
        until(() -> server.store().accounts().get(steveId).lostTag == null, "lost tag not acknowledged");
    }

    @Test
    void a7OutdatedClient() {
        printed("[toast] MineFeed is out of date | Version 2.1.0 is out.", 0);
        tap("Update needed");
        until("https://feed-dev.example/download");
        game.click("No");
        until("Profile settings");
    }

    @Test
    void s4SettingsFile() throws Exception {
        Path file = gameDir.resolve("config/feed-fabric.json");
        JsonObject cfg = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The game rewrote the file with all 21 settings, and keys missing from it, such as
        // toastOffsetY, were filled in.
        assertEquals(21, cfg.size(), cfg.toString());
        assertEquals(8, cfg.get("toastOffsetY").getAsInt());
        assertEquals(9, cfg.get("maxVisibleToasts").getAsInt(), "out of range: clamped on read, left as stored");
        // The two Escapes close the settings and the feed that a7 left open, so that E opens the
        // inventory.
        game.key("ESCAPE");
        game.key("ESCAPE");
        game.key("E");
        until("Inventory");
        assertFalse(game.screen().contains(" MF\n"), "showInventoryButton false");
    }
}
