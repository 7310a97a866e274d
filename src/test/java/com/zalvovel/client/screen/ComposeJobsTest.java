/*
 * Covers the compose dialog and the profile, search and hashtag screens by driving the client as a
 * player and checking the results in the server's store. compose opens the dialog from the feed,
 * and send submits it with Ctrl+Enter and returns the newest stored post. Each test therefore
 * types and clicks, then inspects the post it just made. Tests run in name order and build on one
 * another: r1 and r3 browse posts and tags left by c4 and c6.
 */
package com.zalvovel.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvovel.GameTest;

import feedstub.server.Store;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Compose, screenshots, polls, profiles, search and hashtags (C1-C6, R1-R4) as a player does them. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ComposeJobsTest extends GameTest {
    @BeforeAll
    static void accounts() throws Exception {
        signUpWithBob();
    }

    static void compose() {
        feed();
        game.click("What's new");
        until("Ctrl+Enter: post");
    }

    /** Sends the dialog; once it has closed, the newest post the server holds. */
    static Store.Post send() {
        // Ctrl+Enter submits, and the dialog's hint disappearing shows the dialog has closed.
        game.key("ctrl+ENTER");
        untilGone("Ctrl+Enter: post");
        // The highest id is the newest post; the store is read under its own monitor, as the other
        // store reads here are.
        synchronized (server.store()) {
            return server.store().posts().values().stream().max(Comparator.comparingLong(p -> p.id)).orElseThrow();
        }
    }

    /** The 18+ chip: on the row of the type chips. */
    static boolean chip18() {
        // at() returns where a text is drawn, with y at index 1; the 18+ chip counts only if a
        // drawn line has that same y, then 18 and 9, then the text 18+.
        return game.screen().contains(" " + at("[~] Talk")[1] + " 18 9 18+\n");
    }

    /** Clicks thumbnail {@code i} of the picker's 4-column grid (427x240 GUI: cells 91 wide, 6 apart, from x 22, y 40). */
    static void pick(int i) {
        until("Click a screenshot");
        // Cells step by 97 (91 wide plus 6 apart), and 45 is about half a cell, so thumbnail i is
        // clicked near its centre; for example i = 2 gives x = 22 + 194 + 45 = 261, and y 65 lies
        // 25 below the grid's top.
        game.click(22 + i * 97 + 45, 65);
    }

    static void screenshot(String name, int w, int h, int type, long age) throws Exception {
        Path f = gameDir.resolve("screenshots/" + name);
        BufferedImage img = new BufferedImage(w, h, type);
        // Red rises from left to right as x*255/w and blue from top to bottom as y*255/h, because
        // the shift binds after the arithmetic and before the or; for w 1920 and x 960, red is
        // 127.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | x * 255 / w << 16 | y * 255 / h);
        ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", f.toFile());
        // The modified time is set age milliseconds in the past, which decides where the file sits
        // in the picker.
        Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() - age));
    }

    @Test
    void c1NewPostOfEachType() {
        compose();
        // An empty post is refused with a message, and the dialog stays open.
        game.key("ctrl+ENTER");
        until("Write something first.");
        for (String[] t : new String[][] {{"[F] RIP", "rip"}, {"[?] Help", "help"}, {"[GG] GG", "gg"}, {"[~] Talk", "talk"}}) {
            // Each send closes the dialog, so it is reopened before the next type is chosen.
            if (!showing("ComposeScreen")) compose();
            game.click(t[0]);
            game.type("c1 a " + t[1] + " post");
            // The type chip chosen decides the stored type: rip, help, gg or talk.
            assertEquals(t[1], send().type);
            until("c1 a " + t[1] + " post");
        }
    }

    @Test
    void c2AttachScreenshot() throws Exception {
        compose();
        game.click("Screenshot");
        // With an empty folder the picker shows its empty message.
        until("No screenshots yet");
        game.click("Open folder");
        // Open folder prints the screenshots path for the harness.
        assertTrue(game.printed().contains("[file] " + gameDir.resolve("screenshots")), game.printed().toString());
        // Ages of 1000, 2000 and 3000 milliseconds put the PNG first, the JPEG second and bad.png
        // third; notes.txt is not listed at all.
        screenshot("2026-01-02_10.00.00.png", 1920, 1080, BufferedImage.TYPE_INT_ARGB, 1000);
        screenshot("Photo.JPEG", 640, 480, BufferedImage.TYPE_INT_RGB, 2000);
        Files.writeString(gameDir.resolve("screenshots/notes.txt"), "not listed");
        Files.setLastModifiedTime(Files.writeString(gameDir.resolve("screenshots/bad.png"), "not an image"),
                FileTime.fromMillis(System.currentTimeMillis() - 3000));
        game.key("ESCAPE");
        game.click("Screenshot");
        // With three thumbnails the fourth cell is empty, so clicking it leaves the picker open.
        pick(3);
        assertTrue(showing("ScreenshotPickerScreen"));
        // bad.png is listed by name but holds text, so posting with it fails with an upload error,
        // and Remove clears it.
        pick(2);
        until("bad.png");
        game.key("ctrl+ENTER");
        until("The image could not be uploaded.");
        game.click("Remove");
        until("Attach a screenshot");
        game.click("Screenshot");
        pick(0);
        game.click("Spoiler");
        until("✓ Spoiler");
        game.type("c2 png shot");
        // The 1920x1080 PNG is stored as 1600x900, the same 16:9 shape, with the spoiler flag set.
        Store.Image png = send().image;
        assertTrue(png.spoiler() && png.w() == 1600 && png.h() == 900, png.toString());
        compose();
        game.click("Screenshot");
        pick(1);
        until("Photo.JPEG");
        // The 640x480 JPEG keeps its size and has no spoiler.
        Store.Image jpg = send().image;
        assertTrue(!jpg.spoiler() && jpg.w() == 640 && jpg.h() == 480, jpg.toString());
    }

    @Test
    void c3AddPoll() {
        compose();
        game.type("c3 best ore?");
        game.click("Poll");
        game.type("Iron");
        game.click("Option 2");
        game.type("iron");
        game.key("ctrl+ENTER");
        // "Iron" and "iron" count as the same option, so letter case is ignored when options are
        // compared.
        until("Poll options must differ.");
        game.click("Add");
        game.type("Gold");
        game.click("Add");
        game.type("Diamond");
        // After the fourth option the Add button is gone.
        assertFalse(drawn("Add"), game.screen());
        // Each option row ends in a " ×" remove button; the second one's x and y (fields 1 and 2
        // of its screen line) are clicked a few pixels in, which drops "iron" and leaves Iron,
        // Gold, Diamond.
        int[] second = game.screen().lines().filter(l -> l.endsWith(" ×")).skip(1).findFirst()
                .map(l -> new int[] {Integer.parseInt(l.split(" ")[1]), Integer.parseInt(l.split(" ")[2])}).orElseThrow();
        game.click(second[0] + 3, second[1] + 4);
        assertEquals(List.of("Iron", "Gold", "Diamond"), send().pollOptions);
        compose();
        game.type("c3 too few");
        game.click("Poll");
        game.type("only one");
        game.key("ctrl+ENTER");
        // A single option is refused; after No poll the post is stored with no poll at all.
        until("A poll needs at least two options.");
        game.click("No poll");
        assertNull(send().pollOptions);
    }

    @Test
    void c4InsertCoordinates() {
        game.run("/tp 100.5 64 -200.3 the_nether");
        compose();
        game.type("c4 base at");
        game.click("Coords");
        game.type(" come");
        // The position 100.5 64 -200.3 is floored to 100 64 -201, and the_nether is written as
        // "nether".
        assertEquals("c4 base at [100 64 -201 nether] come", send().text);
        game.run("/tp 0 70 0 overworld");
        compose();
        game.click("Coords");
        // In the overworld the brackets hold only the three numbers.
        assertEquals("[0 70 0]", send().text);
        compose();
        game.type("c4".repeat(246));
        game.click("Coords");
        // "c4" repeated 246 times is 492 characters; after Coords the text is still 492 long, so
        // no coordinates were added.
        assertEquals(492, send().text.length());
    }

    @Test
    void c5MarkPost18() throws Exception {
        compose();
        // Without the 18+ setting, the chip is not drawn.
        assertFalse(chip18());
        game.key("ESCAPE");
        game.click("Profile");
        tap("Settings");
        // Turning the setting on needs the age confirmation before the Turn off button appears.
        tap("Turn on");
        tap("I am 18+");
        until("Turn off");
        compose();
        assertTrue(chip18());
        game.click("18+");
        game.type("c5 spicy");
        assertTrue(send().nsfw);
        String club = joinClub("c5 Club", "C5CLUB");
        game.click("What's new");
        until("Ctrl+Enter: post");
        // In a community not marked 18+, the chip is hidden even with the player's setting on.
        assertFalse(chip18());
        game.key("ESCAPE");
        // Bob turns on 18+ content for himself and then marks his club 18+, after which the
        // community header shows it and the chip is back.
        api(bob, "PATCH", "/v2/me", "{\"showNsfw\":true}");
        api(bob, "PATCH", "/v2/communities/" + club, "{\"nsfw\":true}");
        game.click("Feed");
        game.click("c5 Club");
        until("private · 18+");
        game.click("What's new");
        until("Ctrl+Enter: post");
        assertTrue(chip18());
    }

    /** Bob's community (Discord linked, approved at the console) that the player joins with {@code code}. */
    static String joinClub(String name, String code) throws Exception {
        String id = club(bob, name);
        code(bob, id, code, false, 0);
        feed();
        game.click("Join");
        until("invite code");
        game.type(code);
        game.key("ENTER");
        // Two members, Bob and the player, show that the invite code worked.
        until("2 members");
        return id;
    }

    @Test
    void c6HashtagChipsAndSuggestions() throws Exception {
        post(bob, "global", "talk", "c6 tags #c6alpha #c6alpha2 #c6beta", "");
        compose();
        game.type("c6");
        // Tapping the suggested tag puts it after the typed text, followed by a space.
        tap("#c6alpha");
        until("c6 #c6alpha ");
        // Exactly one drawn text ends with #c6alpha once it is in the text.
        assertEquals(1, game.screen().lines().filter(l -> l.endsWith(" #c6alpha")).count());
        // Tab completes #c6b to #c6beta; the user suggestion for @bo is clicked instead, giving
        // @bob.
        game.type("#c6b");
        until("Tab ›");
        game.key("TAB");
        game.type("@bo");
        until("Tab ›");
        game.click("@bob");
        // The final text joins the tag chosen from the chip, the Tab completion and the clicked
        // name, each followed by a space.
        assertEquals("c6 #c6alpha #c6beta @bob", send().text);
    }

    @Test
    void r1ProfilePage() throws Exception {
        post(bob, "global", "help", "r1 ask @ghost_user about it", "");
        feed();
        until("r1 ask ");
        game.click("Bob");
        // The profile header shows a post count once it loads.
        until(" posts · ");
        String s = until("r1 ask ");
        // Bob's profile lists his own posts, including the c6 tags post, and not the player's c4
        // post.
        assertTrue(s.contains("@bob") && s.contains("Back") && s.contains("c6 tags ") && !s.contains("c4 base at "), s);
        // A mention of an account that does not exist gives "No such user."
        game.click("@ghost_user");
        until("No such user.");
        game.click("Back");
        until("all players");
    }

    @Test
    void r2HideAndUnhide() throws Exception {
        String mine = post(me, "global", "talk", "r2 mine for @bob", "");
        comment(me, mine, "r2 my comment");
        comment(bob, mine, "r2 comment of bob");
        comment(bob, post(bob, "global", "talk", "r2 post of bob", ""), "r2 bob under his own post");
        feed();
        until("r2 post of bob");
        game.click("Bob");
        tap("Hide");
        until("Hide player");
        game.click("Hide");
        until("Unhide");
        // On Bob's profile his post still opens, and his comment under it is shown.
        game.click("r2 post of bob");
        until("r2 bob under his own post");
        feed();
        // On the feed, the hidden player's posts are left out.
        assertFalse(until("r2 mine for ").contains("r2 post of bob"));
        game.click("r2 mine for");
        // Bob's comments under the player's post are left out too.
        assertFalse(until("r2 my comment").contains("r2 comment of bob"));
        // The @bob mention in the player's own post opens his profile, where Unhide is.
        game.click("@bob");
        tap("Unhide");
        untilGone("Unhide");
        feed();
        until("r2 post of bob");
        game.click("r2 mine for");
        until("r2 comment of bob");
    }

    @Test
    void r3SearchPlayersAndHashtags() throws Exception {
        register("zoe", "Zoe");
        feed();
        game.click("Search");
        until("Popular in Global");
        // #c6alpha appears in Bob's c6 post and in the player's, so it is listed with 2.
        until("#c6alpha 2");
        // A bare @ prompts for a name or a tag instead of searching.
        game.type("@");
        until("Type a name or a #tag");
        game.type("zzq");
        until("No players found.");
        retype("#zzq");
        until("No hashtags found.");
        // "c6" matches three tags, #c6alpha and #c6beta with two posts each and #c6alpha2 with
        // one; lines with a middle dot are not counted.
        retype("c6");
        until("1 posts");
        assertEquals(3, game.screen().lines().filter(l -> l.endsWith(" posts") && !l.contains("·")).count());
        // Enter before the answer for the text as typed is in opens nothing.
        synchronized (server.store()) {
            // Holding the store's lock keeps the server from answering the search for "zo" until
            // the block ends.
            retype("zo");
            game.key("ENTER");
            assertTrue(showing("SearchScreen"));
        }
        until("@zoe");
        // Once @zoe is listed, Enter opens her profile, which has no posts.
        game.key("ENTER");
        assertTrue(until("No posts yet.").contains("Zoe"));
    }

    static void retype(String text) {
        // Five backspaces clear every text typed in r3, none of which is longer than four
        // characters.
        for (int i = 0; i < 5; i++) game.key("BACKSPACE");
        game.type(text);
    }

    @Test
    void r4HashtagFeed() throws Exception {
        post(me, "global", "talk", "r4 untagged", "");
        post(bob, "global", "talk", "r4 see #R4tag here", "");
        post(bob, "global", "talk", "r4 year #2026", "");
        feed();
        until("#R4tag");
        game.click("#R4tag");
        until(" · in Global");
        String s = until("r4 see ");
        // The header shows the tag in lower case as "r4tag", with Back, no untagged post and no
        // Top tab.
        assertTrue(s.contains(" r4tag\n") && s.contains("Back") && !s.contains("r4 untagged") && !s.contains(" Top\n"), s);
        game.click("Write a post with #r4tag");
        until("Ctrl+Enter: post");
        game.type("mine too");
        // A post written from the tag feed starts with "#r4tag " before the typed text.
        assertEquals("#r4tag mine too", send().text);
        until("mine too");
        game.click("Back");
        // Tapping the post whose text ends in #2026 opens the post screen, not a tag feed.
        tap("r4 year #2026");
        until("Comments (");
        feed();
        game.click("Search");
        // "#r4" finds r4tag with two posts: Bob's and the one the player wrote above.
        game.type("#r4");
        until("2 posts");
        game.click("#r4tag");
        until(" · in Global");
    }
}
