package com.zalvovel.client;

import static com.zalvovel.client.HooksTest.api;
import static com.zalvovel.client.HooksTest.await;
import static com.zalvovel.client.HooksTest.post;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The same hooks on NeoForge, through NeoEvents: J key, ticks, HUD, toast click, buttons, chat command, connection. */
class HooksNeoForgeTest extends GameTest {
    @BeforeAll
    static void accounts() throws Exception {
        HooksTest.signIn();
    }

    @Test
    void neoKeyJOnFirstPressAndInventoryButton() {
        game.run("/join");
        game.key("J");
        await("What's new, Hook Tester?");
        game.key("ESCAPE");
        game.key("E");
        game.click("MF");
        await("screen com.zalvovel.client.screen.FeedScreen");
        game.key("ESCAPE");
    }

    @Test
    void neoDeathButtonAndChatCommand() throws Exception {
        game.run("/join");
        game.run("/kill fell out of the world");
        game.click("Post this death to the feed");
        game.run("/respawn");
        await("Tester fell out of the world [0 64 0]");
        game.key("ESCAPE");
        game.key("ESCAPE");
        String id = post(HooksTest.me, "neo");
        assertTrue(game.command("/minefeed_local").contains("Usage: open"));
        game.command("/minefeed_local reply " + id + " from neoforge");
        HooksTest.printed(1, "[chat] Reply sent.");
    }

    @Test
    void neoToastClickAfterJoinPoll() throws Exception {
        game.run("/leave");
        String id = post(HooksTest.me, "neo toast");
        api(HooksTest.other, "POST", "/v2/posts/" + id + "/comments", "{\"text\":\"hi neo\"}");
        game.run("/join");
        await("Other One: hi neo");
        game.click("Other One: hi neo");
        await("screen com.zalvovel.client.screen.PostScreen");
        game.key("ESCAPE");
        game.key("ESCAPE");
    }
}
