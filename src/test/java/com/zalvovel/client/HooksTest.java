/*
 * Checks the Fabric client's in-game hooks H1 to H7, plus the hooks switched off and a malformed
 * chat command, against the stub backend. Tests that change settings through settings(...) write
 * {} again at their end, so the next test starts from the defaults. Results are read from the
 * screen description, from the lines the game printed, or from the server's store while
 * synchronized on it.
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The in-game hooks on Fabric (jobs H1-H7): key, inventory button, death, advancement, chat command, toasts, connection. */
class HooksTest extends GameTest {
    @BeforeAll
    static void accounts() throws Exception {
        hookAccounts();
    }

    @Test
    void h1KeyJOpensTheFeedOnlyWithNoScreen() {
        game.run("/join");
        game.key("E");
        game.key("J");
        // J with the inventory open leaves the inventory in place.
        assertTrue(game.screen().startsWith("screen net.minecraft.client.gui.screens.inventory.InventoryScreen"));
        game.key("ESCAPE");
        game.key("J");
        until("What's new, Hook Tester?");
        game.key("ESCAPE");
    }

    @Test
    void h2InventoryButtonInSurvivalAndCreativeAtItsOffsets() throws Exception {
        settings("{}");
        game.run("/join");
        game.key("E");
        // The MF button's position with default settings, the base for the offsets below.
        int[] base = at("MF");
        game.key("ESCAPE");
        // Offsets move it; a wrong type falls back to 0 and a too large number is clamped (to 160).
        settings("{\"inventoryButtonOffsetX\": -10, \"inventoryButtonOffsetY\": 30}");
        game.key("E");
        assertEquals(base[0] - 10, at("MF")[0]);
        assertEquals(base[1] + 30, at("MF")[1]);
        game.key("ESCAPE");
        settings("{\"inventoryButtonOffsetX\": \"left\", \"inventoryButtonOffsetY\": 500}");
        game.key("E");
        assertEquals(base[0], at("MF")[0]);
        assertEquals(base[1] + 160, at("MF")[1]);
        game.key("ESCAPE");
        // In creative the button is also there and opens the feed.
        game.run("/gamemode creative");
        game.key("E");
        assertTrue(game.screen().contains("CreativeModeInventoryScreen"));
        game.click("MF");
        until("screen com.zalvovel.client.screen.FeedScreen");
        game.run("/gamemode survival");
        settings("{}");
    }

    @Test
    void h3DeathButtonThenRipDraftAfterRespawn() {
        game.run("/join");
        // The draft adds the death position and dimension: 10 70 5 in the_nether gives "[10 70 5
        // nether]".
        game.run("/tp 10 70 5 the_nether");
        game.run("/kill burned to death");
        game.click("Post this death to the feed");
        // Before respawning the button only queues the draft.
        assertTrue(game.screen().contains("Opens after you respawn"));
        game.run("/respawn");
        until("Tester burned to death [10 70 5 nether]");
        game.click("Post");
        until("screen com.zalvovel.client.screen.FeedScreen");
        synchronized (server.store()) {
            // The post was stored with type "rip" and the full draft text.
            assertTrue(server.store().posts().values().stream()
                    .anyMatch(p -> p.type.equals("rip") && p.text.equals("Tester burned to death [10 70 5 nether]")));
        }
        game.key("ESCAPE");
        // Leaving the world before respawning drops the queued draft.
        game.run("/kill drowned");
        game.click("Post this death to the feed");
        game.run("/leave");
        game.run("/join");
        game.waitTicks(5);
        assertTrue(game.screen().startsWith("screen none"), game.screen());
    }

    @Test
    void h4AdvancementOpensGgCompose() throws Exception {
        // {advancement} and {player} are filled in, giving "GG: Stone Age by Tester".
        settings("{\"enableAdvancementGg\": true, \"advancementTemplate\": \"GG: {advancement} by {player}\"}");
        game.run("/join");
        game.run("/advancement story/mine_stone Stone Age");
        until("GG: Stone Age by Tester");
        game.key("ESCAPE");
        game.key("ESCAPE");
        // No title, an advancement already done, and the initial sync of the next join: no post.
        game.run("/advancement recipes/misc/torch");
        game.run("/advancement story/mine_stone Stone Age");
        game.run("/join");
        game.waitTicks(5);
        assertTrue(game.screen().startsWith("screen none"), game.screen());
        // A new advancement after that join still opens the compose screen.
        game.run("/advancement story/smelt_iron Acquire Hardware");
        until("GG: Acquire Hardware by Tester");
        game.key("ESCAPE");
        game.key("ESCAPE");
        settings("{}");
    }

    @Test
    void hooksStayOffWhenTheirSettingIsOff() throws Exception {
        // Both hooks off; the advancement hook is also left off, as the settings hold no
        // enableAdvancementGg.
        settings("{\"showInventoryButton\": false, \"enableDeathHook\": false}");
        game.run("/join");
        game.key("E");
        assertFalse(game.screen().contains("MF"));
        game.key("ESCAPE");
        game.run("/kill starved");
        assertFalse(game.screen().contains("Post this death"));
        game.run("/respawn");
        game.run("/advancement story/cure_zombie_villager Zombie Doctor");
        game.waitTicks(3);
        assertTrue(game.screen().startsWith("screen none"), game.screen());
        settings("{}");
    }

    @Test
    void h5ChatCommandOpensAndReplies() throws Exception {
        String id = post(me, "global", "talk", "reply here", "");
        game.run("/join");
        // The command with no action answers with its usage.
        assertTrue(game.command("/minefeed_local").contains("[chat] Usage: open <post> or reply <post> <text>"));
        game.command("/minefeed_local open " + id);
        until("screen com.zalvovel.client.screen.PostScreen");
        game.key("ESCAPE");
        game.key("ESCAPE");
        // Two spaces inside the text, checked below to reach the store unchanged.
        game.command("/minefeed_local reply " + id + " first  reply");
        game.command("/minefeed_local reply " + id + " second");
        printed(2, "[chat] Reply sent.");
        synchronized (server.store()) {
            // The id printed by post(...) is the number each comment's postId holds.
            assertEquals(2, server.store().comments().values().stream().filter(c -> c.postId == Long.parseLong(id)).count());
            assertTrue(server.store().comments().values().stream().anyMatch(c -> c.text.equals("first  reply")));
        }
        game.command("/minefeed_local open 999");
        game.command("/minefeed_local reply 999 hello");
        // Post 999 does not exist, so both actions report the server's error in chat.
        printed(1, "[chat] Couldn't open the post: This post does not exist.");
        printed(1, "[chat] Reply failed: This post does not exist.");
    }

    @Test
    void chatCommandShowsUsageForMalformedActions() {
        game.run("/join");
        // Each is refused: not a number, wrong case, an extra word, a reply with no text, a
        // 26-digit id, a 301-character text, an unknown action.
        for (String bad : new String[] {"open abc", "Open 1", "open 1 extra", "reply 1", "open 12345678901234567890123456",
                "reply 1 " + "x".repeat(301), "delete 1"}) {
            assertTrue(game.command("/minefeed_local " + bad).contains("Usage: open"), bad);
        }
        game.run("/leave");
        // Outside a world the command prints nothing.
        assertEquals("", game.command("/minefeed_local open 1"));
    }

    @Test
    void h6ToastsOpenTheirPost() throws Exception {
        game.run("/leave");
        String id = post(me, "global", "talk", "toast me", "");
        comment(other, id, "one");
        comment(other, id, "two");
        game.run("/join");
        until(s -> s.contains("Other One: one") && s.contains("Other One: two"), "no toasts");
        // A click away from the toasts opens nothing.
        game.click(100, 100);
        assertTrue(game.screen().startsWith("screen none"));
        game.click("Other One: two");
        until("screen com.zalvovel.client.screen.PostScreen");
        game.key("ESCAPE");
        game.key("ESCAPE");
        // Opening the post marks it read: none of its toasts are left.
        assertFalse(game.screen().contains("Other One:"), game.screen());
    }

    @Test
    void h7JoinPollsAtOnceAndLeaveSaves() throws Exception {
        String id = post(me, "global", "talk", "away", "");
        game.run("/join");
        // The per-account notification state file; deleting it while in the world shows that
        // leaving writes it again.
        Path state = gameDir.resolve("config/feed-notifications-7e57e57e-0000-4000-8000-000000000001.json");
        Files.delete(state);
        game.run("/leave");
        assertTrue(Files.readString(state).contains("\"owner\":\"7e57e57e-0000-4000-8000-000000000001\""));
        comment(other, id, "while away");
        game.run("/join");
        // Well within the 45 s interval: only the join's own poll can bring it.
        until("Other One: while away");
        String latest;
        synchronized (server.store()) {
            // The newest notification's id, which the state file should now hold.
            latest = String.valueOf(server.store().account("hooker").notifications.get(0).id);
        }
        game.run("/join");
        game.waitTicks(10);
        // The seen notification is not shown again on the next join.
        assertFalse(game.screen().contains("while away"), game.screen());
        assertTrue(Files.readString(state).contains(latest), Files.readString(state));
    }
}
