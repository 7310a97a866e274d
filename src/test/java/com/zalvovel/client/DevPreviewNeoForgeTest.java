/*
 * Runs the NeoForge client with the minefeed.preview system property and checks the preview keys
 * F4 and F6 to F10, one test each, in @Order order. The registered extension sets the property
 * before the harness starts the game, and aPost puts one global post on the server so the feed has
 * something to show and pin. The tests share one session: D1 creates the profile that the rest
 * use, and D5 leaves the moderator view on for every test after it.
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The NeoForge dev preview (-Dminefeed.preview, jobs D1-D6); F4 (D2) last, since it keeps the real title for good. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DevPreviewNeoForgeTest extends GameTest {
    /** Set before the game starts (the harness's @BeforeAll). */
    @RegisterExtension
    static final BeforeAllCallback PREVIEW = context -> System.setProperty("minefeed.preview", "");

    @BeforeAll
    static void aPost() throws Exception {
        // register's JSON answer carries the poster's key, used to post as that account.
        post(register("poster", "Poster").get("key").getAsString(), "global", "talk", "pin me", "");
    }

    @Test
    @Order(1)
    void d1TitleSwappedForTheFeed() {
        // No account yet: the feed hands over to the sign-up, which leads back to it.
        until("screen com.zalvovel.client.screen.WelcomeScreen");
        until("is free.");
        game.click("Create profile");
        until("Continue");
        // Steps through the onboarding pages: up to 50 clicks, 5 ticks apart, while a Continue
        // button is still on screen.
        for (int i = 0; i < 50 && game.screen().contains("Continue"); i++) {
            game.click("Continue");
            game.waitTicks(5);
        }
        // The feed must also list the post from aPost.
        until(s -> s.startsWith("screen com.zalvovel.client.screen.FeedScreen") && s.contains("pin me"), "no feed");
    }

    @Test
    @Order(2)
    void d3F10PinPreviewIsLocal() {
        game.key("F10");
        until("Pinned");
        synchronized (server.store()) {
            // The store holds only aPost's post, and the preview pin never reaches it; the read is
            // done while synchronized on the store.
            assertFalse(server.store().posts().values().iterator().next().pinned);
        }
    }

    @Test
    @Order(3)
    void d4F8OwnerAndF7MemberCommunityPreviews() {
        game.key("F8");
        // F8 shows preview content in the owner's management view, not the server's communities.
        until(s -> s.contains("Проект Шахта") && s.contains(" · management") && s.contains("MF-8Q2K-7XPL"), "no owner preview");
        game.key("ESCAPE");
        // F7, pressed from the feed, opens a community's about view.
        game.key("F7");
        until(" · about");
        // F7 works from the feed only: on the community page it does nothing.
        game.key("F7");
        assertTrue(game.screen().contains(" · about"));
        game.key("ESCAPE");
    }

    @Test
    @Order(4)
    void d5F9ModerationPreview() {
        game.key("F9");
        until(s -> s.startsWith("screen com.zalvovel.client.screen.ModerationScreen") && s.contains("Reports: 3"), "no moderation preview");
        game.click("Feed");
        // The moderator view stays for the rest of the session: the sidebar keeps its Moderation row.
        until(s -> s.startsWith("screen com.zalvovel.client.screen.FeedScreen") && s.contains("Moderation"), "no Moderation row");
    }

    @Test
    @Order(5)
    void d6F6ReportPreviewSendsNothing() {
        game.key("F6");
        until("Report post");
        game.click("Send");
        // Send with no reason chosen leaves the dialog open.
        assertTrue(game.screen().contains("Report post"));
        game.click("Spam");
        game.click("Send");
        until("Report sent. Thank you!");
        game.click("Done");
        until("screen com.zalvovel.client.screen.FeedScreen");
        synchronized (server.store()) {
            // The report form said it was sent, yet the store got no report.
            assertTrue(server.store().reports().isEmpty());
        }
    }

    @Test
    @Order(6)
    void d2F4RealTitleOutsideAWorld() {
        game.run("/join");
        game.key("J");
        game.key("F4");
        // Inside a world F4 leaves the feed open.
        assertTrue(game.screen().startsWith("screen com.zalvovel.client.screen.FeedScreen"));
        game.run("/leave");
        // After leaving, the client shows the feed in place of the title screen.
        until("screen com.zalvovel.client.screen.FeedScreen");
        game.key("F4");
        game.waitTicks(5);
        // F4 switches to the real title screen.
        assertTrue(game.screen().startsWith("screen net.minecraft.client.gui.screens.TitleScreen"), game.screen());
        game.run("/join");
        game.run("/leave");
        game.waitTicks(5);
        // A later join and leave also ends on the real title screen, so the swap stays off.
        assertTrue(game.screen().startsWith("screen net.minecraft.client.gui.screens.TitleScreen"), game.screen());
    }
}
