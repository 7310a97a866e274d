/*
 * Signs the player in, makes them a server moderator at the console and joins a world, then runs
 * the moderation jobs: the report queue, pinning, deleting others' content and bans from a post, a
 * comment and a profile. Each test makes its own accounts and content through the API helpers,
 * drives the screens, and then checks the server's state through account(...), deletedPost,
 * deletedComment and openReports.
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import feedstub.server.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Moderation as a server moderator (jobs M3-M7); the player is made one at the backend's console. */
class ModerationTest extends GameTest {
    @BeforeAll
    static void moderator() throws Exception {
        signIn("tester", "Tester");
        server.console("mod tester");
        game.run("/join");
    }

    // ---- jobs

    @Test
    void m3QueueOpenDismissDeleteBanAndGoneContent() throws Exception {
        String bob = key("qbob"), carol = key("qcarol"), dan = key("qdan");
        String gone = post(bob, "global", "talk", "soon gone", ""), spam = post(dan, "global", "talk", "dan spam", "");
        String p = post(bob, "global", "talk", "queue post", ""), c = comment(bob, p, "queue comment");
        report(carol, gone, null, "other");
        report(carol, spam, null, "spam");
        report(carol, p, c, "abuse");
        // Four open reports, so the Moderation badge reads 4.
        report(carol, p, null, "scam");
        feed();
        tap("Moderation");
        until("«queue post»");
        until(() -> "4".equals(badge()), "badge 4");
        tap("Dismiss");
        until("Report dismissed.");
        // The first Dismiss closes the report on the post itself, which stays up.
        assertEquals(0, openReports(p, null));
        assertFalse(deletedPost(p));
        tap("Delete");
        // The second Delete confirms; it removes the reported comment.
        tap("Delete");
        until("Deleted.");
        assertTrue(deletedComment(c));
        // Its author deleted it meanwhile: the queue still shows it, acting on it says so.
        api(bob, "DELETE", "/v2/posts/" + gone, "");
        // The last Dismiss is on the report for the post Bob just deleted.
        tapLast("Dismiss");
        until("This post or comment no longer exists.");
        tap("Open");
        until("dan spam");
        tap("Back");
        tap("Ban");
        until("Also delete this post");
        // ENTER takes the dialog's defaults, which delete the post along with the ban.
        game.key("ENTER");
        until("No open reports.");
        assertTrue(account("qdan").banned);
        assertTrue(deletedPost(spam));
        // With the queue empty the badge goes away.
        until(() -> badge() == null, "a badge left");
    }

    @Test
    void m4PinAndUnpin() throws Exception {
        String id = post(key("pinner"), "global", "talk", "pin me please", "");
        openPost("pin me please");
        // pin(...) answers true after this first press and false after the second, each press with
        // its own message.
        assertTrue(pin(id, "Post pinned."));
        tap("Back");
        // Back on the feed the post shows as Pinned.
        until("Pinned");
        tap("pin me please");
        assertFalse(pin(id, "Post unpinned."));
    }

    @Test
    void m5DeleteSomeoneElsesPostAndComment() throws Exception {
        String id = post(key("author5"), "global", "talk", "delete my post", ""), c = comment(key("rude5"), id, "rude comment");
        openPost("delete my post");
        deleteComment("rude comment");
        assertTrue(deletedComment(c));
        tap("Delete");
        // The second Delete confirms and returns the player to the feed.
        tap("Delete");
        until("screen com.zalvovel.client.screen.FeedScreen");
        assertTrue(deletedPost(id));
    }

    @Test
    void m6BanAuthorWithAndWithoutDeletingContent() throws Exception {
        String eve = key("eve"), fay = key("fay");
        String mine = post(key("poster6"), "global", "talk", "someone's post", ""), c = comment(eve, mine, "eve was here");
        openPost("someone's post");
        // From a comment, keeping it, forever.
        tap("eve was here");
        // The last Ban on screen is the comment's.
        tapLast("Ban");
        // Unticks the delete, so the comment stays.
        tap("Also delete this comment");
        tap("Forever");
        game.key("ENTER");
        until("Player banned.");
        assertFalse(deletedComment(c));
        assertTrue(account("eve").banned);
        // Forever leaves banUntil null.
        assertNull(account("eve").banUntil);
        // From a post, deleting it, for the default 7 days.
        String p = post(fay, "global", "talk", "fay sells accounts", "");
        openPost("fay sells accounts");
        tap("Ban");
        until("Also delete this post");
        // The typed reason is stored as banReason; the length stays at the 7-day default.
        game.type("scam");
        game.key("ENTER");
        // The post went with the ban: back on the feed, which no longer lists it.
        until(s -> s.startsWith("screen com.zalvovel.client.screen.FeedScreen") && s.contains("What's new") && !s.contains("fay sells"), "not on the feed");
        assertTrue(account("fay").banned);
        assertTrue(deletedPost(p));
        assertEquals("scam", account("fay").banReason);
        // Rounds the time left to whole days, so the seconds the test took do not matter.
        assertEquals(7, Math.round((account("fay").banUntil - System.currentTimeMillis()) / (double) Store.DAY));
    }

    @Test
    void m7BanAndUnbanFromProfileNotOnModerators() throws Exception {
        post(key("gil"), "global", "talk", "gil was here", "");
        post(key("hal"), "global", "talk", "hal moderates", "");
        // hal is now a moderator, so hal's profile shows no Ban.
        server.console("mod hal");
        openPost("hal moderates");
        tap("HAL");
        until("joined ");
        assertFalse(drawn("Ban"), game.screen());
        openPost("gil was here");
        tap("GIL");
        tap("Ban");
        until("Ban GIL");
        // A ban from a profile has no content to delete, so no delete option is offered.
        assertFalse(game.screen().contains("Also delete"));
        tap("30 days");
        game.key("ENTER");
        until("Banned until ");
        // The 30 days chosen, rounded as above.
        assertEquals(30, Math.round((account("gil").banUntil - System.currentTimeMillis()) / (double) Store.DAY));
        tap("Unban");
        // The last Unban is the confirm's; the profile then offers Ban again.
        tapLast("Unban");
        until(() -> !game.screen().contains("Banned until"), "still banned");
        assertFalse(account("gil").banned);
        until(() -> drawn("Ban"), "no Ban");
    }
}
