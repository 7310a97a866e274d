/*
 * Walks one player's account through its life in a single game: sign-up, recovery codes, name and
 * tag changes, Discord linking and tag claims, hidden players, signing out and back in, and
 * settings. GameTest's @BeforeAll launches the game first, and newerClientOut then swaps in a
 * server that offers an update. The tests run in @Order sequence and depend on one another: each
 * starts on the screen the last one left and uses the account state it made. That state is kept in
 * static fields, since JUnit makes a new instance for each test.
 */
package com.zalvovel;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountStore;

import feedstub.server.FeedServer;
import feedstub.server.Store;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The account jobs in the order a player meets them: one game, one account's life (GUI scale 1, 854x480). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest extends GameTest {
    static AccountApi.Session bob;
    /**
     * pilotId is the lasting handle on the player's account in the server store. Its tag changes
     * from pilot to pilot2 to bob, so me() looks the account up by id.
     */
    static String pilotId, firstCode, code2;

    /** A newer client is out; the whole page on screen: GUI scale 1 (854x480), as a player would set it. */
    @BeforeAll
    static void newerClientOut() {
        // The server that GameTest started is stopped first, since the new one takes the same port
        // 443.
        server.stop();
        server = FeedServer.start(443, null, "1.1.0");
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            mc.options.guiScale().set(1);
            mc.resizeGui();
        });
    }

    // ---- helpers

    static void retype(int x, int y, String text) {
        // Replaces a field's whole text: the click focuses the field, ctrl+A and Backspace empty
        // it, and then the text is typed. An empty text leaves the field blank.
        game.click(x, y);
        game.key("ctrl+A");
        game.key("BACKSPACE");
        game.type(text);
    }

    /** The yes button of a confirm dialog, left of Cancel. */
    static void confirm() { game.click(360, at("Cancel")[1] + 4); }

    static String shownCode() {
        until("Recovery code");
        // Takes the last word of each line and keeps the first one shaped as five dash-joined
        // groups of four capitals or digits, 20 characters in all. It fails if no such word is
        // shown.
        return game.screen().lines().map(l -> l.substring(l.lastIndexOf(' ') + 1))
                .filter(s -> s.matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){4}")).findFirst().orElseThrow();
    }

    static Store.Account me() { return server.store().accounts().get(pilotId); }

    static void openSettings() { tap("Profile"); tap("Settings"); until("Profile settings"); }

    // ---- the jobs

    @Test @Order(1)
    void a1CreateAccount() {
        bob = as(null).register("bob", "Bob").join();
        game.run("/join");
        game.key("J");
        until("@tester is free.");
        retype(400, 237, "@Bob");
        until("This tag is taken.");
        retype(400, 237, "a..b");
        until("No two dots in a row.");
        retype(400, 205, "   ");
        game.key("ENTER");
        until("The name must be 1 to 32 characters.");
        // The spaces around and between the words are trimmed and collapsed, so the nick is saved
        // as "Test Pilot".
        retype(400, 205, " Test   Pilot ");
        retype(400, 237, "race");
        until("@race is free.");
        // race is taken over HTTP after the form said it was free, so Create profile must still
        // report the clash from the server.
        as(null).register("race", "Racer").join();
        game.click("Create profile");
        until("This tag is taken.");
        retype(400, 237, "pilot");
        game.key("ENTER");
        until("Your profile is ready");
        firstCode = shownCode();
        pilotId = server.store().account("pilot").id;
        assertEquals("Test Pilot", me().nick);
    }

    @Test @Order(2)
    void a4RecoveryCodeScreen() {
        game.key("ESCAPE");
        game.click("Continue");
        // Clicking Continue at once keeps the recovery screen, which holds for about 2.5 s; s1g
        // waits past that hold.
        assertTrue(game.screen().startsWith("screen com.zalvovel.client.screen.RecoveryCodeScreen"), "left before 2.5 s");
        int from = game.printed().size();
        game.click("Copy");
        assertEquals("[clipboard] " + firstCode, printed("[clipboard]", from));
        tap("Continue");
        until("What's new, Test Pilot?");
        // The sign-in synced the game profile's skin (A6).
        until(() -> "7e57e57e000040008000000000000001".equals(me().skin), "skin not synced");
    }

    @Test @Order(3)
    void a7UpdateAvailable() {
        // Index 0 is used because the update toast may have been printed at start, before any test
        // ran.
        printed("[toast] MineFeed update | Version 1.1.0 is out.", 0);
        tap("Update 1.1.0");
        until("https://feed-dev.example/download");
        int from = game.printed().size();
        game.click("Yes");
        assertEquals("[uri] https://feed-dev.example/download", printed("[uri]", from));
    }

    @Test @Order(4)
    void s1aNick() {
        openSettings();
        // An empty name on Enter changes nothing. With no message to wait for, four ticks pass
        // before the nick is checked.
        retype(400, 74, "");
        game.key("ENTER");
        game.waitTicks(4);
        assertEquals("Test Pilot", me().nick);
        retype(400, 74, "Pilot  Two");
        game.key("ENTER");
        until("Name saved.");
        assertEquals("Pilot Two", me().nick);
    }

    @Test @Order(5)
    void s1bTagChange() {
        // The rows sit at y 74 (name), 104 (tag) and 134 (avatar), and the button at x 680 acts on
        // its row. With a taken tag, the click keeps the profile screen and opens no dialog.
        retype(400, 104, "bob");
        until("This tag is taken.");
        game.click(680, 104);
        assertTrue(game.screen().startsWith("screen com.zalvovel.client.screen.ProfileScreen"));
        retype(400, 104, "pilot2");
        until("@pilot2 is free.");
        game.click(680, 104);
        until("Change your tag from @pilot to @pilot2?");
        confirm();
        until("Your tag is now @pilot2.");
        until("You can change your tag again on");
        assertEquals("pilot2", me().tag);
        // A changed tag starts a cooldown, so typed text no longer reaches the field.
        game.click(400, 104);
        game.type("x");
        assertFalse(game.screen().contains("pilot2x"), "the tag field is locked during the cooldown");
    }

    @Test @Order(6)
    void s1dLinkDiscordAndClaimTag() throws Exception {
        int from = game.printed().size();
        tap("Link");
        // substring(6) drops the printed line's six-character prefix, such as "[uri] ", which
        // leaves the consent URL; the URL is then answered as the Discord user Bob.
        assertTrue(authorize(printed("discord/authorize", from).substring(6), "Bob").startsWith("Authorized"));
        until("Take the tag @bob? It matches your Discord name.");
        game.click("Cancel");
        until("Tag changes are locked, but you can claim @bob.");
        until("Your tag is protected");
        retype(400, 104, "bob");
        until("You can claim @bob.");
        game.click(680, 104);
        until("Take the tag @bob?");
        confirm();
        until("Your tag is now @bob.");
        // The previous holder keeps its account, records bob as its lost tag and gets another tag.
        Store.Account old = server.store().accounts().get(bob.account().id());
        assertEquals("bob", old.lostTag);
        assertNotEquals("bob", old.tag);
    }

    @Test @Order(7)
    void s1cAvatarCycle() {
        // Each click on the avatar row's button moves one step, from discord to none to skin, so
        // the cycle ends on skin.
        for (String[] step : new String[][]{{"Discord avatar", "discord"}, {"None", "none"}, {"Game skin", "skin"}}) {
            game.click(680, 134);
            until(step[0]);
            assertEquals(step[1], me().avatarChoice);
        }
    }

    @Test @Order(8)
    void s1f18PlusSetting() {
        tap("Turn on");
        until("Show 18+ content?");
        game.click("Cancel");
        until("Profile settings");
        assertFalse(me().showNsfw);
        tap("Turn on");
        tap("I am 18+");
        until("18+ content shown.");
        assertTrue(me().showNsfw);
        tap("Turn off");
        until("18+ content hidden.");
        assertFalse(me().showNsfw);
    }

    @Test @Order(9)
    void s1gNewRecoveryCode() {
        tap("New code");
        until("Make a new recovery code?");
        confirm();
        until("Your new recovery code.");
        code2 = shownCode();
        assertNotEquals(firstCode, code2);
        game.click("Continue");
        assertTrue(game.screen().contains("RecoveryCodeScreen"));
        // 55 ticks at 20 per second is 2.75 s, which is past the screen's 2.5 s hold, so this
        // Continue leaves the screen.
        game.waitTicks(55);
        game.click("Continue");
        until("Profile settings");
    }

    @Test @Order(10)
    void s1jHiddenPlayersList() throws Exception {
        game.click("Manage");
        assertTrue(game.screen().contains("Nobody is hidden") && game.screen().contains("ProfileScreen"));
        AccountApi.Session carol = as(null).register("carol", "Carol").join();
        for (AccountApi.Session s : List.of(carol, bob)) post(s.key(), "global", "talk", "hi from " + s.account().nick(), "");
        tap("Feed");
        for (String nick : List.of("Carol", "Bob")) {
            tap(nick);
            tap("Hide");
            until("Hide the posts and comments of " + nick);
            confirm();
            tap("Back");
        }
        openSettings();
        until("2 hidden");
        tap("Manage");
        until("Hidden players");
        at("Bob");
        at("Carol");
    }

    @Test @Order(11)
    void s3ManageHiddenPlayers() throws Exception {
        // x 545, 3 below Bob's text, hits that row's remove action.
        game.click(545, at("Bob")[1] + 3);
        until(() -> !game.screen().contains(" Bob\n"), "Bob still listed");
        String file = Files.readString(gameDir.resolve("config/feed-hidden.json"));
        assertTrue(file.contains("Carol") && !file.contains("Bob"), file);
        game.click("Carol");
        until("@carol");
        assertTrue(game.screen().contains("FeedScreen") && game.screen().contains("Unhide"));
    }

    @Test @Order(12)
    void s1iLogOut() throws Exception {
        openSettings();
        // The key is read before logging out, since logout deletes the stored file. The old key
        // then gets 401 from the server.
        String key = ownKey();
        tap("Log out");
        until("Log out of @bob?");
        confirm();
        until("Pick a name and a tag to start posting.");
        assertFalse(Files.exists(AccountStore.defaultFile(gameDir)));
        CompletionException e = assertThrows(CompletionException.class, () -> as(key).me().join());
        assertEquals(401, AccountApi.unwrap(e).status);
    }

    @Test @Order(13)
    void a3DiscordSignIn() throws Exception {
        int from = game.printed().size();
        tap("Discord sign-in");
        authorize(printed("discord/authorize", from).substring(6), "Nobody");
        until("No profile is linked to this Discord account.");
        from = game.printed().size();
        // Two clicks while the server holds its answer start one sign-in.
        synchronized (server.store()) {
            tap("Retry");
            game.click("Retry");
        }
        authorize(printed("discord/authorize", from).substring(6), "Bob");
        until("screen.FeedScreen");
        // Only one consent URL was printed after from, so the second Retry started no second
        // sign-in.
        assertEquals(1, game.printed().stream().skip(from).filter(l -> l.contains("discord/authorize")).count());
        // Discord user Bob was linked to the pilot account in s1d, so this signs back in as Pilot
        // Two.
        assertTrue(game.screen().contains(" Pilot Two\n"));
    }

    @Test @Order(14)
    void s1eUnlinkDiscord() {
        openSettings();
        tap("Unlink");
        until("Unlink your Discord account?");
        confirm();
        until("Discord unlinked.");
        until("Not linked");
        assertFalse(me().linked());
    }

    @Test @Order(15)
    void s1hSignInWithAnotherCode() {
        tap("Use a code");
        until("This signs you out of @bob.");
        game.type(bob.recoveryCode());
        game.key("ENTER");
        until("Your new recovery code.");
        game.click("Copy");
        game.click("Continue");
        // That account lost @bob in s1d, so its current tag is read from the store.
        until("@" + server.store().accounts().get(bob.account().id()).tag);
        openSettings();
    }

    @Test @Order(16)
    void a5LostSession() throws Exception {
        // Logging out over HTTP with the stored key ends the session outside the game. The next
        // feed request finds it gone, and the stored file is removed.
        as(ownKey()).logout().join();
        tap("Feed");
        until("Your session was lost.");
        assertFalse(Files.exists(AccountStore.defaultFile(gameDir)));
    }

    @Test @Order(17)
    void a2SignInWithCode() {
        tap("I have a code");
        game.type("abcd-1234");
        game.key("ENTER");
        until("The code has 20 letters and digits.");
        game.key("ctrl+A");
        game.key("BACKSPACE");
        // firstCode was replaced by the new code made in s1g, so the server calls it wrong.
        game.type(firstCode);
        game.key("ENTER");
        until("Wrong code.");
        game.key("ctrl+A");
        game.key("BACKSPACE");
        // code2 in lower case, with spaces in place of dashes, is still accepted.
        game.type(code2.toLowerCase().replace('-', ' '));
        game.key("ENTER");
        until("Your new recovery code.");
        assertNotEquals(code2, shownCode());
        game.click("Copy");
        game.click("Continue");
        until("What's new, Pilot Two?");
    }

    @Test @Order(18)
    void s2ThemeAndGuiScale() throws Exception {
        tap("Theme");
        tap("Light");
        assertEquals(at("Light")[0], at("Selected")[0]);
        assertTrue(Files.readString(gameDir.resolve("config/feed-fabric.json")).contains("\"theme\": \"light\""));
        game.click("2");
        assertEquals("guiScale:2", Files.readString(gameDir.resolve("options.txt")).trim());
        // At scale 2 the window's 854 pixels give 427 GUI units, so elements move left; until
        // waits for that redraw.
        until(() -> at("Theme")[0] < 200, "not rescaled");
    }

    @Test @Order(19)
    void serverOutOfReach() {
        server.stop();
        tap("Feed");
        until("Can't reach the server.");
        // A new server, started with the same arguments GameTest uses, is left running for
        // GameTest.stopGame to stop after the class.
        server = FeedServer.start(443, null, null);
    }
}
