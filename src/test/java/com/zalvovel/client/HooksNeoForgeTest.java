package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The same hooks on NeoForge, through NeoEvents: J key, ticks, HUD, toast click, buttons, chat command, connection. */
class HooksNeoForgeTest extends GameTest {
    static String me;
    static String other;

    @BeforeAll
    static void accounts() throws Exception {
        me = signIn("hooker", "Hook Tester");
        other = register("other", "Other One").get("key").getAsString();
        firstPoll();
    }

    @Test
    void neoKeyJOnFirstPressAndInventoryButton() {
        game.run("/join");
        game.key("J");
        until("What's new, Hook Tester?");
        game.key("ESCAPE");
        game.key("E");
        game.click("MF");
        until("screen com.zalvovel.client.screen.FeedScreen");
        game.key("ESCAPE");
    }

    @Test
    void neoDeathButtonAndChatCommand() throws Exception {
        game.run("/join");
        game.run("/kill fell out of the world");
        game.click("Post this death to the feed");
        game.run("/respawn");
        until("Tester fell out of the world [0 64 0]");
        game.key("ESCAPE");
        game.key("ESCAPE");
        String id = post(me, "global", "talk", "neo", "");
        assertTrue(game.command("/minefeed_local").contains("Usage: open"));
        game.command("/minefeed_local reply " + id + " from neoforge");
        printed(1, "[chat] Reply sent.");
    }

    @Test
    void neoToastClickAfterJoinPoll() throws Exception {
        game.run("/leave");
        String id = post(me, "global", "talk", "neo toast", "");
        comment(other, id, "hi neo");
        game.run("/join");
        until("Other One: hi neo");
        game.click("Other One: hi neo");
        until("screen com.zalvovel.client.screen.PostScreen");
        game.key("ESCAPE");
        game.key("ESCAPE");
    }
}
