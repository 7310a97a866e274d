/*
 * Tests the feed and post screens by clicking and typing as a player, with Bob acting over the
 * HTTP API and results read back from the server as the player's account. Tests run in name order
 * against one shared server. Each test marks its posts with its own prefix, such as f2 or p7, so
 * it can find them among the others'. The last tests call client classes directly: the sync
 * client's not-modified answers, image loading, coordinate copying, and spoiler-aware wrapping.
 */
package com.zalvovel.client.screen;

import com.google.gson.JsonObject;
import com.zalvovel.GameTest;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.PostActions;
import com.zalvovel.client.PostImages;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The feed and post jobs (F1-F9, P1-P14) as a player does them; Bob is another account, over HTTP. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FeedJobsTest extends GameTest {
    @BeforeAll
    static void accounts() throws Exception {
        signUpWithBob();
    }

    /** The post as the player's account reads it from the server. */
    static JsonObject server(String post) throws Exception {
        // The answer is the raw JSON; for a deleted post it carries a code field, which p11 reads.
        return api(me, "GET", "/v2/posts/" + post, null);
    }

    /** The text drawn right after {@code text} (a reaction's count). */
    static String after(String text) {
        List<String> l = game.screen().lines().toList();
        // Screen lines are space-separated fields with the text in the sixth; the count is the
        // text of the line right after the one that ends with the reaction, for example "1" after
        // 🛟; if no line matches, the test fails.
        for (int i = 0; i < l.size() - 1; i++) if (l.get(i).endsWith(" " + text)) return l.get(i + 1).split(" ", 6)[5];
        return fail(text);
    }

    static String image(boolean spoiler) throws Exception {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, 0x2050E0);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        // A 320x180 JPEG in the solid colour 0x2050E0, Base64-encoded, returned as a JSON fragment
        // with a leading comma that post() appends to the post body, like the poll fragments.
        return ",\"image\":{\"type\":\"image/jpeg\",\"data\":\"" + Base64.getEncoder().encodeToString(jpg.toByteArray()) + "\",\"spoiler\":" + spoiler + "}";
    }

    @Test
    void f1OpenGlobalFeed() throws Exception {
        // The console makes Bob a moderator, so he may pin.
        server.console("mod bob");
        String pin = post(bob, "global", "gg", "f1 pinned news", "");
        api(bob, "POST", "/v2/posts/" + pin + "/pin", "{\"pinned\":true}");
        post(bob, "global", "talk", "f1 hello all", "");
        feed();
        String s = until("f1 hello all");
        for (String t : List.of("Feed", "Notifications", "Profile", "Search", "Theme", "Discord", "Join", "Apply", "Global", "All", "[GG]", "Mine", "Top", "Pinned", "@tester"))
            assertTrue(s.contains(" " + t + "\n"), t + " missing in\n" + s);
        // The pinned post is drawn higher (smaller y) than the newer unpinned one.
        assertTrue(at("f1 pinned news")[1] < at("f1 hello all")[1], s);
        // The post is unpinned again so that it does not head the feed in later tests.
        api(bob, "POST", "/v2/posts/" + pin + "/pin", "{\"pinned\":false}");
    }

    @Test
    void f2ScrollLoadsOlderPages() throws Exception {
        // Twenty-two posts numbered 101 to 122, so no text is a prefix of another.
        for (int i = 1; i <= 22; i++) post(bob, "global", "talk", "f2 page post " + (100 + i), "");
        feed();
        String s = until("f2 page post 122");
        Set<String> seen = new HashSet<>();
        // Up to 60 scroll steps of -6; each step records the distinct post texts on screen, cut
        // from the f2 marker so that position fields make no duplicates; all 22 must be seen by
        // "That's all", so no post is lost between pages.
        for (int i = 0; i < 60 && !s.contains("That's all"); i++) {
            for (String l : s.split("\n")) if (l.contains("f2 page post")) seen.add(l.substring(l.indexOf("f2")));
            game.scroll(300, 150, -6);
            game.waitTicks(2);
            s = game.screen();
        }
        assertTrue(s.contains("That's all"), s);
        assertEquals(22, seen.size(), seen.toString());
    }

    @Test
    void f3TypeFilters() throws Exception {
        post(bob, "global", "rip", "f3 lost my dog", "");
        post(bob, "global", "talk", "f3 just chatting", "");
        feed();
        until("f3 just chatting");
        // [F] keeps only the rip post.
        game.click("[F]");
        String s = game.screen();
        assertTrue(s.contains("f3 lost my dog") && !s.contains("f3 just chatting"), s);
        // The author's profile shows all their posts; back on the feed the filter holds.
        game.click("Bob");
        until("f3 just chatting");
        game.click("Back");
        until("f3 lost my dog");
        // [~] keeps only the talk post.
        game.click("[~]");
        s = game.screen();
        assertTrue(!s.contains("f3 lost my dog") && s.contains("f3 just chatting"), s);
        game.click("All");
        until("f3 lost my dog");
    }

    @Test
    void f4MineTab() throws Exception {
        post(me, "global", "talk", "f4 my own words", "");
        post(bob, "global", "talk", "f4 words of bob", "");
        feed();
        until("f4 words of bob");
        // Mine shows only the player's own post; a second click turns it off again.
        game.click("Mine");
        assertFalse(until("f4 my own words").contains("f4 words of bob"));
        game.click("Mine");
        until("f4 words of bob");
        // Switched three times while the server holds its answers: only the last switch's page shows.
        synchronized (server.store()) {
            // Mine was off after the click above, so three clicks leave it on.
            for (int i = 0; i < 3; i++) game.click("Mine");
        }
        until("f4 my own words");
        // Ten more ticks pass, and the player's post is still drawn once with Bob's absent, so the
        // answers to the earlier clicks left the page alone.
        game.waitTicks(10);
        String s = game.screen();
        assertTrue(s.indexOf("f4 my own words") == s.lastIndexOf("f4 my own words") && !s.contains("f4 words of bob"), s);
    }

    @Test
    void f5TopPostsByDayAndWeek() throws Exception {
        String best = post(bob, "global", "gg", "f5 best build", "");
        // Three comments make this post the more active of the two.
        for (int i = 0; i < 3; i++) comment(bob, best, "f5 wow " + i);
        post(bob, "global", "gg", "f5 plain build", "");
        feed();
        until("f5 plain build");
        // The plain feed is newest first, so the later plain post is drawn higher.
        assertTrue(at("f5 plain build")[1] < at("f5 best build")[1]);
        // Top, both for the day and for Week, puts the post with three comments first.
        game.click("Top");
        until("Week");
        until("f5 best build");
        assertTrue(at("f5 best build")[1] < at("f5 plain build")[1], game.screen());
        game.click("Week");
        until("f5 best build");
        assertTrue(at("f5 best build")[1] < at("f5 plain build")[1], game.screen());
        // A second click on Top leaves it: the Week option goes and the normal order returns.
        game.click("Top");
        untilGone("Week");
        until("f5 plain build");
    }

    @Test
    void f6LiveUpdatesAndNewAboveChip() throws Exception {
        String old = post(bob, "global", "talk", "f6 older post", "");
        feed();
        until("f6 older post");
        // Scrolling away from the top lets new posts gather behind a chip instead of showing at
        // once.
        game.scroll(300, 150, -3);
        post(bob, "global", "talk", "f6 fresh post", "");
        api(bob, "PATCH", "/v2/posts/" + old, "{\"text\":\"f6 older post, edited\"}");
        // Only the fresh post counts as new; the edit to the older post is not in the count.
        until("1 new above", 45);
        game.click("1 new above");
        String s = game.screen();
        // Clicking the chip shows the fresh post and the edited text and removes the chip.
        assertTrue(s.contains("f6 fresh post") && s.contains("f6 older post, edited") && !s.contains("new above"), s);
    }

    @Test
    void f7SwitchBetweenGlobalAndCommunity() throws Exception {
        String club = club(bob, "Test Club");
        code(bob, club, "CLUB7", false, 0);
        feed();
        game.click("Join");
        until("invite code");
        // club8 is refused; one Backspace and a 7 make club7, which matches CLUB7, so codes ignore
        // letter case.
        game.type("club8");
        game.key("ENTER");
        until("No such code.");
        game.key("BACKSPACE");
        game.type("7");
        game.key("ENTER");
        String s = until("No posts in this community yet.");
        // The empty community shows its name, its two members and its Info button.
        assertTrue(s.contains("Test Club") && s.contains("2 members") && s.contains("Info"), s);
        game.click("[?]");
        until("No questions yet.");
        game.click("Top");
        until("No top posts today.");
        game.click("All");
        post(bob, club, "talk", "f7 club news", "");
        // The global feed shows neither the club's post nor the Info button.
        game.click("Feed");
        s = until("all players");
        assertFalse(s.contains("f7 club news") || s.contains("Info"), s);
        game.click("Test Club");
        until("f7 club news");
        // A tag on the author's profile opens in Global, where profile posts are.
        post(bob, "global", "talk", "f7 out #f7tag", "");
        game.click("Bob");
        tap("#f7tag");
        until(" · in Global");
    }

    @Test
    void f8OpenPostDiscussion() throws Exception {
        post(bob, "global", "talk", "f8 read the thread", "");
        openPost("f8 read the thread");
        String s = until("No comments yet.");
        assertTrue(showing("PostScreen") && s.contains("Comments (0)"), s);
        game.key("ESCAPE");
        assertTrue(showing("FeedScreen"));
    }

    @Test
    void f9SidebarEscapeAndDiscord() {
        feed();
        game.click("Discord");
        assertTrue(game.printed().contains("[uri] https://feed-dev.example/discord"), game.printed().toString());
        for (String[] nav : new String[][] {{"Notifications", "NotificationsScreen"}, {"Search", "SearchScreen"}, {"Theme", "ThemeScreen"}}) {
            game.click(nav[0]);
            assertTrue(showing(nav[1]), nav[1]);
            game.key("ESCAPE");
            assertTrue(showing("FeedScreen"), nav[0]);
        }
        game.click(40, 225);
        until("joined");
        game.key("ESCAPE");
        assertTrue(game.screen().startsWith("screen none"));
    }

    @Test
    void p1ReadPostAndComments() throws Exception {
        String id = post(bob, "global", "help", "p1 how to farm", "");
        comment(bob, id, "p1 first reply");
        // This account's long name is the one p1 expects to be cut with an ellipsis.
        comment(register("miner", "Diamond King of the Deep Mines").get("key").getAsString(), id, "p1 second reply");
        openPost("p1 how to farm");
        String s = until("p1 second reply");
        // Comments are listed oldest first, under the comment box and a Report action.
        assertTrue(s.contains("Comments (2)") && s.indexOf("p1 first reply") < s.indexOf("p1 second reply") && s.contains("Write a comment...") && s.contains("Report"), s);
        // A name too long for its room is cut to fit, with an ellipsis.
        assertTrue(texts().stream().anyMatch(t -> t[5].endsWith("…") && "Diamond King of the Deep Mines".startsWith(t[5].substring(0, t[5].length() - 1))), s);
    }

    @Test
    void p2OlderComments() throws Exception {
        String id = post(bob, "global", "talk", "p2 long thread", "");
        // Twenty-two comments numbered 10 to 31, so no text is a prefix of another and the
        // contains checks stay exact.
        for (int i = 10; i < 32; i++) comment(bob, id, "p2 reply " + i);
        openPost("p2 long thread");
        // The first page leaves out the oldest reply and offers older comments instead.
        assertFalse(until("Show older comments").contains("p2 reply 10"));
        game.click("Show older comments");
        game.waitTicks(10);
        // After the older page loads, scrolling 30 the other way reaches the oldest reply, and the
        // button is gone.
        game.scroll(300, 150, 30);
        assertFalse(until("p2 reply 10").contains("Show older comments"));
        // The older page of a thread deleted meanwhile: the error shows.
        String gone = post(bob, "global", "talk", "p2 gone thread", "");
        for (int i = 10; i < 32; i++) comment(bob, gone, "p2 gone reply " + i);
        openPost("p2 gone thread");
        until("Show older comments");
        // The thread is deleted while open, so asking for its older page returns the not-found
        // error.
        api(bob, "DELETE", "/v2/posts/" + gone, null);
        game.click("Show older comments");
        until("This post does not exist.");
    }

    @Test
    void p3LiveCommentUpdates() throws Exception {
        String id = post(bob, "global", "talk", "p3 live thread", "");
        String c = comment(bob, id, "p3 old words");
        openPost("p3 live thread");
        until("p3 old words");
        // The new comment and the edit both arrive on the open post without reopening it.
        comment(bob, id, "p3 new words");
        api(bob, "PATCH", "/v2/comments/" + c, "{\"text\":\"p3 old words, fixed\"}");
        until("p3 new words", 45);
        until("p3 old words, fixed");
    }

    @Test
    void p4WriteCommentWithSuggestions() throws Exception {
        String id = post(bob, "global", "talk", "p4 about #p4build", "");
        openPost("p4 about");
        game.click("Write a comment...");
        // Enter on a blank comment sends nothing, as the final count of one comment shows.
        game.type("   ");
        game.key("ENTER");
        game.type("nice @bo");
        until("Tab ›");
        // Tab takes the suggestion: @bo becomes @bob, and #p4b becomes #p4build.
        game.key("TAB");
        game.type("see #p4b");
        until("Tab ›");
        game.key("TAB");
        game.key("ENTER");
        until("Comments (1)");
        JsonObject s = server(id);
        // The server holds exactly one comment, with both completions in its text.
        assertEquals(1, s.getAsJsonArray("comments").size());
        assertEquals("nice @bob see #p4build", s.getAsJsonArray("comments").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void p5EditOwnComment() throws Exception {
        String id = post(bob, "global", "talk", "p5 thread", "");
        comment(me, id, "p5 my typo");
        openPost("p5 thread");
        tap("p5 my typo");
        // Escape leaves editing and keeps the comment as it was.
        game.click("Edit");
        until("Editing your comment");
        game.key("ESCAPE");
        assertTrue(showing("PostScreen") && !game.screen().contains("Editing"));
        game.click("p5 my typo");
        game.click("Edit");
        // Ctrl+A selects the old text so that the typing replaces it, and the comment is then
        // marked edited.
        game.key("ctrl+A");
        game.type("p5 my fix");
        game.key("ENTER");
        until("edited");
        assertEquals("p5 my fix", server(id).getAsJsonArray("comments").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void p6DeleteOwnComment() throws Exception {
        String id = post(bob, "global", "talk", "p6 thread", "");
        comment(me, id, "p6 remove me");
        openPost("p6 thread");
        tap("p6 remove me");
        game.click("Delete");
        until("Delete this comment?");
        game.click("Cancel");
        tap("p6 remove me");
        game.click("Delete");
        until("Delete this comment?");
        // The second Delete, in the confirmation, removes the comment; the first attempt was
        // cancelled.
        game.click("Delete");
        untilGone("p6 remove me");
        // The post's comment count on the server drops to 0.
        assertEquals(0, server(id).getAsJsonObject("post").get("comments").getAsInt());
    }

    @Test
    void p7ReactBothReactionsAndToggle() throws Exception {
        String id = post(bob, "global", "help", "p7 react here", "");
        openPost("p7 react here");
        game.click("🛟");
        assertEquals("1", untilCount("🛟", "1"));
        // Picking the other reaction moves the player's single reaction to it.
        game.click("🤓");
        untilCount("🤓", "1");
        // 🛟 falls back to 0, and the server records the player's reaction as slot 1.
        assertEquals("0", after("🛟"));
        assertEquals(1, server(id).getAsJsonObject("post").get("my").getAsInt());
        // Clicking the chosen reaction again removes it, leaving both counts at 0.
        game.click("🤓");
        untilCount("🤓", "0");
        assertEquals("[0,0]", server(id).getAsJsonObject("post").get("reactions").toString());
    }

    static String untilCount(String emoji, String n) {
        // Polls up to 100 times, two ticks apart, and then asserts, so a timeout fails showing the
        // last count seen.
        for (int i = 0; i < 100 && !after(emoji).equals(n); i++) game.waitTicks(2);
        assertEquals(n, after(emoji));
        return n;
    }

    @Test
    void p8VoteInPollAndRetract() throws Exception {
        String id = post(bob, "global", "talk", "p8 which color", ",\"poll\":{\"options\":[\"Red\",\"Blue\"]}");
        openPost("p8 which color");
        until("vote to see results");
        game.click("Red");
        // With the only vote on Red, it shows 100%.
        assertTrue(until("✓ Red").contains("100%"));
        // Clicking the player's own vote withdraws it, and the results are hidden again.
        game.click("✓ Red");
        until("vote to see results");
        game.click("Blue");
        until("✓ Blue");
        // Only the Blue vote remains, and the server gives the player's choice as index 1.
        assertEquals("{\"options\":[\"Red\",\"Blue\"],\"votes\":[0,1],\"my\":1}", server(id).getAsJsonObject("post").get("poll").toString());
    }

    @Test
    void p9MarkOwnHelpPostSolved() throws Exception {
        String id = post(me, "global", "help", "p9 stuck on a door", ",\"poll\":{\"options\":[\"Piston\",\"Slime\"]}");
        openPost("p9 stuck on a door");
        // Marking the player's own help post solved closes its comments and its poll and removes
        // the button.
        game.click("Mark solved");
        String s = until("Solved: comments are closed");
        assertTrue(s.contains("[✓]") && s.contains("0 votes · closed") && !s.contains("Mark solved"), s);
        // A click on an option of the closed poll records no vote.
        game.click("Piston");
        game.waitTicks(10);
        JsonObject p = server(id).getAsJsonObject("post");
        assertTrue(p.get("solved").getAsBoolean());
        assertEquals("[0,0]", p.getAsJsonObject("poll").get("votes").toString());
    }

    @Test
    void p10EditOwnPost() throws Exception {
        String id = post(me, "global", "talk", "p10 first draft", "");
        openPost("p10 first draft");
        game.click("Edit");
        until("Only the text can be changed");
        // Saving with no change leaves editedAt null on the server.
        game.click("Save");
        until("Comments (");
        assertTrue(server(id).getAsJsonObject("post").get("editedAt").isJsonNull());
        game.click("Edit");
        until("Only the text");
        game.click("p10 first draft");
        game.key("ctrl+A");
        game.key("BACKSPACE");
        // Saving an emptied post is refused with the same message as composing.
        game.click("Save");
        until("Write something first.");
        game.click("Write your post...");
        game.type("p10 final text");
        game.click("Save");
        assertTrue(until("edited").contains("p10 final text"));
        assertEquals("p10 final text", server(id).getAsJsonObject("post").get("text").getAsString());
        game.key("ESCAPE");
        assertTrue(showing("FeedScreen") && game.screen().contains("p10 final text"));
    }

    @Test
    void p11DeleteOwnPost() throws Exception {
        String id = post(me, "global", "talk", "p11 delete me", "");
        openPost("p11 delete me");
        game.click("Delete");
        until("Delete this post?");
        game.click("Delete");
        until("What's new");
        until("@bob");
        assertFalse(game.screen().contains("p11 delete me"));
        assertEquals("not_found", server(id).get("code").getAsString());
    }

    @Test
    void p12RevealSpoilersInTextAndImages() throws Exception {
        // The post and its comment get the same id: revealing the post's spoiler leaves the comment's covered.
        long p = Long.parseLong(post(bob, "global", "talk", "p12 filler", "")), c = Long.parseLong(comment(bob, String.valueOf(p), "filler"));
        // Each loop adds fillers on the lagging side until the next post id and the next comment
        // id meet, which the assertion below checks.
        for (; p < c; p++) post(bob, "global", "talk", "p12 filler", "");
        for (; c < p; c++) comment(bob, String.valueOf(p), "filler");
        String id = post(me, "global", "talk", "p12 look ||secret base||", image(true));
        assertEquals(id, comment(bob, id, "p12 ||comment secret||"));
        feed();
        String s = until("p12 look");
        // The spoilered image is covered with "Click to show", and the text spoiler is hidden.
        assertTrue(s.contains("Click to show") && !s.contains("secret base"), s);
        int[] t = at("p12 look");
        // The click lands 5 pixels past the end of "p12 look", where the covered text begins, and
        // uncovers it.
        game.click(t[0] + t[2] + 5, t[1] + 4);
        until("secret base");
        // Clicking the cover reveals the image as well.
        game.click("Click to show");
        untilGone("Click to show");
        game.click("p12 look");
        // Scrolls down until a text reading exactly "p12" is drawn, which is the start of the
        // comment before its spoiler.
        for (int i = 0; i < 50 && !(game.screen() + "\n").contains(" p12 \n"); i++) {
            game.scroll(300, 150, -10);
            game.waitTicks(2);
        }
        assertFalse(game.screen().contains("comment secret"));
        // Revealing the post's spoiler did not uncover the comment's, which is revealed here by
        // its own click.
        t = at("p12");
        game.click(t[0] + t[2] + 5, t[1] + 4);
        until("comment secret");
    }

    @Test
    void p13CopyCoordinates() throws Exception {
        post(bob, "global", "talk", "p13 [100 64 -200] or [8 70 -6 nether]", "");
        game.run("/tp 0 64 0 overworld");
        feed();
        until("[100 64 -200]");
        game.click("[100 64 -200]");
        List<String> out = game.printed();
        // The distance is horizontal: from 0,0 to 100,-200 is √50000 ≈ 223.6, shown as 224.
        assertEquals(List.of("[clipboard] 100 64 -200", "[toast] Coordinates copied | 100 64 -200 (224 blocks away)"), out.subList(out.size() - 2, out.size()));
        game.click("[8 70 -6 nether]");
        // From the overworld, the nether coordinates are copied with no distance.
        assertEquals("[toast] Coordinates copied | 8 70 -6", game.printed().get(game.printed().size() - 1));
        game.run("/tp 0 64 0 the_nether");
        game.click("[8 70 -6 nether]");
        // In the nether, √(8² + 6²) = 10 even though y differs by 6, so height is left out.
        assertEquals("[toast] Coordinates copied | 8 70 -6 (10 blocks away)", game.printed().get(game.printed().size() - 1));
        game.run("/tp 0 64 0 overworld");
    }

    @Test
    void p14OpenImageFullScreen() throws Exception {
        post(me, "global", "talk", "p14 my screenshot", image(false));
        feed();
        until("p14 my screenshot");
        untilGone("Loading");
        int[] t = at("p14 my screenshot");
        // The click goes into the image below the post text and opens the image viewer.
        game.click(t[0] + 30, t[1] + 40);
        assertTrue(showing("ImageViewScreen"));
        assertFalse(until("Esc: close").contains("Loading"));
        java.nio.file.Path png = gameDir.resolve("p14.png");
        game.shot(png);
        // The pixel at 427,230 of the screenshot has to carry the image colour 0x2050E0: blue
        // above 0xC0 and red below 0x50, with room for JPEG drift.
        int rgb = ImageIO.read(png.toFile()).getRGB(427, 230);
        assertTrue((rgb & 0xFF) > 0xC0 && (rgb >> 16 & 0xFF) < 0x50, Integer.toHexString(rgb));
        // A click near the corner closes the viewer and returns to the feed.
        game.click(10, 10);
        assertTrue(showing("FeedScreen"));
    }

    @Test
    void vanishedPostVoteToastReplyErrorReactionIgnored() throws Exception {
        String id = post(bob, "global", "talk", "e1 going away", ",\"poll\":{\"options\":[\"Left\",\"Right\"]}");
        openPost("e1 going away");
        api(bob, "DELETE", "/v2/posts/" + id, null);
        // The post was deleted after it opened, so the vote comes back as a toast with the
        // not-found text.
        game.click("Left");
        for (int i = 0; i < 50 && !game.printed().contains("[toast] Poll | This post does not exist."); i++) game.waitTicks(2);
        assertTrue(game.printed().contains("[toast] Poll | This post does not exist."), game.printed().toString());
        // A reaction on the vanished post leaves its count at 0.
        game.click("🔥");
        game.waitTicks(10);
        assertEquals("0", after("🔥"));
        game.click("Write a comment...");
        game.type("e1 anyone?");
        // The comment is refused with the error, and the count stays at 0.
        game.key("ENTER");
        assertTrue(until("This post does not exist.").contains("Comments (0)"));
    }

    @Test
    void syncAnswersNotModifiedUntilSomethingChanges() throws Exception {
        closeAll();
        FeedApiClient api = FeedApiClient.INSTANCE;
        String id = post(bob, "global", "talk", "e2 synced", "");
        FeedApiClient.FeedPage page = api.fetchFeed("global", null, 20, false, true).get();
        assertEquals("e2 synced", page.body().posts.get(0).text);
        // A second fetch with nothing changed answers not-modified.
        assertTrue(api.fetchFeed("global", null, 20, false, true).get().notModified());
        // Bob's reaction in slot 1 changes the feed, so a full page returns, with the count under
        // the key zzz.
        api(bob, "POST", "/v2/posts/" + id + "/react", "{\"slot\":1}");
        page = api.fetchFeed("global", null, 20, false, true).get();
        // This fetch of the comments stores them, so the if-cached fetches below have something to
        // compare with.
        assertEquals(1, page.body().posts.get(0).reactionCount("zzz"));
        // Comments: a deletion alone is no change; a new comment comes as the delta.
        api.fetchComments(id, null, true).get();
        api(bob, "DELETE", "/v2/comments/" + comment(bob, id, "e2 gone"), null);
        assertTrue(api.fetchCommentsIfCached(id).get().notModified());
        comment(bob, id, "e2 stays");
        // The answer holds just the new comment at index 0, and asking again right after is
        // not-modified.
        assertEquals("e2 stays", api.fetchCommentsIfCached(id).get().comments().get(0).text);
        assertTrue(api.fetchCommentsIfCached(id).get().notModified());
    }

    @Test
    void imagesOnlyFromTheCdnAndFailuresAreKept() {
        String other = "https://feed-dev.example/x.jpg", missing = "https://cdn.discordapp.com/attachments/0/0/none.jpg";
        // An image URL on another host gives null and is never marked failed.
        assertNull(PostImages.get(other));
        assertNull(PostImages.get(missing));
        // The missing CDN file gives null while it loads and is then marked failed, and later
        // calls still give null.
        for (int i = 0; i < 50 && !PostImages.failed(missing); i++) game.waitTicks(2);
        assertTrue(PostImages.failed(missing));
        assertNull(PostImages.get(missing));
        assertFalse(PostImages.failed(other));
    }

    @Test
    void coordinateRules() {
        game.run("/tp 3 64 4 the_end");
        int before = game.printed().size();
        // The copies run on the client thread through execute, and the test waits two ticks for
        // their output.
        Minecraft.getInstance().execute(() -> {
            PostActions.copyCoords("5 6");
            PostActions.copyCoords(" 0 70 0 end");
            PostActions.copyCoords("0 70 0 moon");
            PostActions.copyCoords("a b c end");
        });
        game.waitTicks(2);
        // "5 6" has too few parts and prints nothing; " 0 70 0 end" and "0 70 0 moon" both copy 0
        // 70 0 at 5 blocks from 3,4 (√(9+16)); "a b c end" copies "a b c" with no distance.
        assertEquals(List.of("[clipboard] 0 70 0", "[toast] Coordinates copied | 0 70 0 (5 blocks away)",
                "[clipboard] 0 70 0", "[toast] Coordinates copied | 0 70 0 (5 blocks away)",
                "[clipboard] a b c", "[toast] Coordinates copied | a b c"), game.printed().subList(before, game.printed().size()));
        game.run("/tp 0 64 0 overworld");
    }

    @Test
    void spoilerSplitByWrappingStaysCovered() {
        // A width of 90 forces the spoiler across more than two lines.
        List<String> lines = PostCard.wrap(new Font(), "see ||the hidden door behind the waterfall in the north|| ok", 90);
        assertTrue(lines.size() > 2, lines.toString());
        for (String l : lines) {
            // Each "||" is two characters, so the removed length halved counts the markers; every
            // line must have an even number of them.
            assertEquals(0, (l.length() - l.replace("||", "").length()) / 2 % 2, l);
            // No plain TEXT segment on any line may contain the hidden word, so the spoiler stays
            // covered on every line it spans.
            assertFalse(TagText.segments(l).stream().anyMatch(g -> g.kind() == TagText.Kind.TEXT && g.text().contains("hidden")), l);
        }
    }
}
