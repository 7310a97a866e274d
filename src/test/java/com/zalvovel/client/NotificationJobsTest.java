/*
 * Drives the notification features end to end: other accounts comment, mention, react and ask to
 * join over the server API, and the tests then read the chat lines, toasts and notifications
 * screen that the client shows. Methods run in name order and share static state. n1 stores
 * postId, which n3 uses, and Carol's join request from n2 is still listed in n4 and answered in
 * n6. Most steps leave and rejoin the world so that a poll runs at once. The client keeps its poll
 * state in the STATE file under the game directory.
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Notifications N1-N6: other accounts act on the player's post and community; the player reads and answers in the game. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class NotificationJobsTest extends GameTest {
    /**
     * Account keys from signIn and key, the Crew community id and n1's post id; they are static so
     * later tests in the name order can reuse them.
     */
    static String tester, bob, carol, dave, crew, postId;
    /**
     * The path is resolved against the game directory: the file appearing marks the first poll,
     * and n5 reads its unread list.
     */
    static final Path STATE = Path.of("config/feed-notifications-7e57e57e-0000-4000-8000-000000000001.json");

    @BeforeAll
    static void accounts() throws Exception {
        tester = signIn("tester", "Tester");
        // Chat notifications and their sound are switched on before the first poll, so n1 can
        // check the chat lines and count the single sound line.
        settings("{\"enableChatNotifications\":true,\"enableNotificationSound\":true}");
        bob = key("bob");
        carol = key("carol");
        dave = key("dave");
        // Joins to Crew with CREW-ASK show up as requests the player, as owner, must answer, as n2
        // and n6 show.
        crew = club(tester, "Crew");
        code(tester, crew, "CREW-ASK", true, 0);
        // Quiet Club belongs to Bob; in n2 the player asks to join it and Bob approves.
        code(bob, club(bob, "Quiet Club"), "QUIET-ASK", true, 0);
        // What came before the first poll is only the starting point: it never alerts.
        comment(bob, post(tester, "global", "talk", "old post", ""), "old news");
        game.run("/join");
        // Waiting for the state file means the first poll is done, so the old comment above is
        // already part of the baseline before any test acts.
        until(() -> Files.exists(gameDir.resolve(STATE)), "no first poll");
    }

    /** A poll at once: the player leaves the world and comes back. */
    static void rejoin() {
        closeAll();
        game.run("/leave");
        game.run("/join");
    }

    static String chat(String start) {
        // Waits until some printed line starts with the prefix, then returns the first such line
        // in full, so callers can check the click actions that follow it.
        until(() -> game.printed().stream().anyMatch(l -> l.startsWith(start)), "no chat line " + start);
        return game.printed().stream().filter(l -> l.startsWith(start)).findFirst().orElseThrow();
    }

    /** Clicks the toast showing a text that starts so, through the game's mouse handler. */
    static void clickToast(String start) {
        // Each entry of texts() is one drawn text split into fields, with the text itself at index
        // 5; both the wait and the lookup match on that field, and the click goes to that same
        // text.
        until(() -> texts().stream().anyMatch(p -> p[5].startsWith(start)), "no toast " + start);
        String[] p = texts().stream().filter(t -> t[5].startsWith(start)).findFirst().orElseThrow();
        game.click(p[5]);
    }

    @Test
    void n1CommentMentionReactionAlert() throws Exception {
        // Kept in the static field because n3 opens and replies to this post through the chat
        // links.
        postId = post(tester, "global", "talk", "clock help", "");
        comment(bob, postId, "use comparators");
        // A placeholder in the text is shown as written: the templates are filled in one pass.
        post(carol, "global", "talk", "hi @tester {author}", "");
        // Dave reacts in slot 0; the chat line below expects this as a reaction with a total of 1.
        api(dave, "POST", "/v2/posts/" + postId + "/react", "{\"slot\":0}");
        // All three actions happen before one poll, so a single poll has to deliver all of them
        // together.
        rejoin();
        // The doubled backslash puts a literal backslash and n into the expected prefix, as the
        // harness prints the two-line message; the click events must carry the open command and a
        // reply command ending in a space, so the player's text can follow it.
        assertTrue(chat("[chat] [MineFeed] BOB: use comparators\\nPost: clock help [Open] [Reply]").contains(
                "{[Open] -> run_command \"/minefeed_local open " + postId + "\"} {[Reply] -> suggest_command \"/minefeed_local reply " + postId + " \"}"));
        chat("[chat] [MineFeed] CAROL: hi @tester {author}\\nPost: hi @tester {author} [Open] [Reply]");
        chat("[chat] [MineFeed] DAVE: reacted to your post (1 total)\\nPost: clock help");
        // One toast for each of the three notifications, each starting with an arrow and the post
        // title in guillemets.
        until(() -> texts().stream().filter(p -> p[5].startsWith("→ «")).count() == 3, "three toasts");
        // The mention post's title is too long and is cut with an ellipsis, while "clock help"
        // fits whole.
        assertTrue(drawn("→ «clock help»") && drawn("→ «hi @tester {author…"), game.screen());
        // Three notifications arrive in one poll, yet the pling sound is printed exactly once.
        assertEquals(1, game.printed().stream().filter(l -> l.equals("[sound] minecraft:block.note_block.pling pitch=1.0 volume=0.5")).count());
        assertFalse(game.printed().stream().anyMatch(l -> l.contains("old news")), game.printed().toString());
    }

    @Test
    void n2ToastsOpenTheCommunity() throws Exception {
        // Carol joins with the ask code, which becomes a request that reaches the player as Crew's
        // owner.
        api(carol, "POST", "/v2/join", "{\"code\":\"CREW-ASK\"}");
        rejoin();
        // Clicking the request toast must open the community screen, with Carol's request and its
        // Accept and Deny buttons.
        clickToast("CAROL: wants to join");
        until("screen com.zalvovel.client.screen.CommunityScreen");
        until("@carol");
        assertTrue(drawn("Requests 1") && drawn("Accept") && drawn("Deny"), game.screen());
        // Asking to join a club: its owner accepts, and the toast takes the player to that club's feed.
        feed();
        // The code is typed in lower case against QUIET-ASK and is still taken as a request.
        tap("Join");
        game.type("quiet-ask");
        game.key("ENTER");
        until("Request sent to Quiet Club.");
        // Bob approves through the API using the ids of Quiet Club and the tester, so the next
        // poll brings the acceptance.
        api(bob, "POST", "/v2/communities/" + community("Quiet Club").id + "/requests/" + account("tester").id, "{\"approve\":true}");
        rejoin();
        // The acceptance toast leads to the feed on Quiet Club, which is recognised by its name
        // and its Info button.
        clickToast("BOB: accepted you");
        until("screen com.zalvovel.client.screen.FeedScreen");
        until("Quiet Club");
        until("Info");
    }

    @Test
    void n3ChatLinksOpenAndReply() {
        // The regex takes both click actions from n1's chat line: group 1 is the run_command text
        // and group 2 is the suggest_command text, which ends in a space.
        Matcher m = Pattern.compile("run_command \"([^\"]+)\".*suggest_command \"([^\"]+)\"").matcher(chat("[chat] [MineFeed] BOB: use comparators"));
        assertTrue(m.find());
        game.command(m.group(1));
        until("screen com.zalvovel.client.screen.PostScreen");
        until("clock help");
        game.key("ESCAPE");
        game.key("ESCAPE");
        // Run with no reply text, the suggested command only prints its usage.
        assertTrue(game.command(m.group(2)).contains("Usage: open <post> or reply <post> <text>"));
        game.command(m.group(2) + "thanks bob");
        chat("[chat] Reply sent.");
        // The reply is checked in the server's store under its lock: it must have the typed text,
        // belong to the n1 post and have the tester as author.
        assertTrue(locked(() -> server.store().comments().values().stream().anyMatch(c -> c.text.equals("thanks bob")
                && c.postId == Long.parseLong(postId) && c.authorId.equals(account("tester").id))));
    }

    @Test
    void n4ScreenTabsAndOpeningAnItem() {
        feed();
        tap("Notifications");
        until("mentioned you");
        assertTrue(drawn("commented on your post") && drawn("wants to join Crew"), game.screen());
        // Each tab filters the same notifications: Replies keeps only the comment, Mentions only
        // Carol's mention, Communities only the Crew request.
        tap("Replies");
        until(() -> !drawn("mentioned you") && drawn("commented on your post"), "replies only");
        tap("Mentions");
        until(() -> drawn("mentioned you") && !drawn("commented on your post"), "mentions only");
        tapLast("Communities");
        until(() -> drawn("wants to join Crew") && !drawn("mentioned you"), "communities only");
        tap("All");
        // Opening the comment notification goes to its post, and Escape returns to the
        // notifications screen, not to the feed.
        tap("«use comparators»");
        until("screen com.zalvovel.client.screen.PostScreen");
        game.key("ESCAPE");
        until("screen com.zalvovel.client.screen.NotificationsScreen");
    }

    @Test
    void n5MarkAllRead() throws Exception {
        feed();
        tap("Notifications");
        // Some unread count, drawn as " · N new", has to be on screen before marking anything
        // read.
        until(() -> texts().stream().anyMatch(p -> p[5].matches(" · \\d+ new")), "nothing unread");
        // The row is the y field (index 2) of the Notifications label; a number drawn at that same
        // y is its unread badge.
        String row = texts().stream().filter(p -> p[5].equals("Notifications")).findFirst().orElseThrow()[2];
        assertTrue(texts().stream().anyMatch(p -> p[2].equals(row) && p[5].matches("\\d+")), "no badge");
        tap("Mark all read");
        // Both the count and the badge must disappear.
        until(() -> texts().stream().noneMatch(p -> p[5].matches(" · \\d+ new") || p[2].equals(row) && p[5].matches("\\d+")), "still unread");
        // The read state is written to the poll file, whose unread list is empty afterwards.
        assertTrue(Files.readString(gameDir.resolve(STATE)).contains("\"unread\":[]"));
    }

    @Test
    void n6AcceptAndDeclineInline() throws Exception {
        String erin = key("erin");
        // Erin and Dave both ask to join Crew; Dave's request is denied through the API before the
        // screen is opened.
        api(dave, "POST", "/v2/join", "{\"code\":\"CREW-ASK\"}");
        api(erin, "POST", "/v2/join", "{\"code\":\"CREW-ASK\"}");
        api(tester, "POST", "/v2/communities/" + crew + "/requests/" + account("dave").id, "{\"approve\":false}");
        feed();
        tap("Notifications");
        // The screen is loaded with Erin's request listed; the first Accept tapped answers her.
        until("@erin");
        tap("Accept");
        until("Accepted");
        // Dave's request was already decided elsewhere: the server's answer replaces the buttons.
        tap("Accept");
        until("No such request.");
        // By the end no request is left, so this Decline answers the remaining one, Carol's from
        // n2, which leaves her without a role.
        tap("Decline");
        until("Declined");
        assertEquals("member", community("Crew").role(account("erin").id));
        assertNull(community("Crew").role(account("dave").id));
        assertNull(community("Crew").role(account("carol").id));
        assertTrue(community("Crew").requests.isEmpty());
    }
}
