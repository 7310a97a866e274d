/*
 * Repeats the Fabric hook checks on NeoForge: settings file, J key, inventory button switched off,
 * death button with its own template, chat command, advancement GG compose and toast click after a
 * join's poll. The registered extension sets startSettings before the harness starts the game, so
 * the client reads them at start-up rather than after a change. hookAccounts runs once before the
 * tests to set up the accounts they use.
 */
package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvovel.GameTest;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The same hooks on NeoForge, through NeoEvents: settings, J key, ticks, HUD, toast click, buttons, advancement, chat command, connection. */
class HooksNeoForgeTest extends GameTest {
    /** The player's settings, there before the game starts. */
    @RegisterExtension
    static final BeforeAllCallback SETTINGS = context ->
            startSettings = "{\"showInventoryButton\": false, \"deathTemplate\": \"RIP {message}\", \"enableAdvancementGg\": true}";

    @BeforeAll
    static void accounts() throws Exception {
        hookAccounts();
    }

    @Test
    void neoSettingsReadAndCompletedAtStartWithNoFabricClass() throws Exception {
        String file = Files.readString(gameDir.resolve("config/feed-fabric.json"));
        // The file keeps the given false and has gained toastBodyTemplate, which the start
        // settings left out.
        assertTrue(file.contains("\"showInventoryButton\": false") && file.contains("\"toastBodyTemplate\""), file);
        // NeoForge runs with no Fabric loader on the classpath.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("net.fabricmc.loader.api.FabricLoader"));
    }

    @Test
    void neoKeyJOnFirstPressAndNoInventoryButton() {
        game.run("/join");
        game.key("J");
        until("What's new, Hook Tester?");
        game.key("ESCAPE");
        game.key("E");
        assertTrue(game.screen().startsWith("screen net.minecraft.client.gui.screens.inventory.InventoryScreen"));
        // showInventoryButton is false from the start, so the inventory has no MF button.
        assertFalse(game.screen().contains("MF"));
        game.key("ESCAPE");
    }

    @Test
    void neoDeathButtonOwnTemplateAndChatCommand() throws Exception {
        game.run("/join");
        game.run("/kill fell out of the world");
        game.click("Post this death to the feed");
        game.run("/respawn");
        // The start template "RIP {message}" becomes "RIP Tester fell out of the world" once
        // respawned.
        until("RIP Tester fell out of the world");
        game.key("ESCAPE");
        game.key("ESCAPE");
        String id = post(me, "global", "talk", "neo", "");
        assertTrue(game.command("/minefeed_local").contains("Usage: open"));
        game.command("/minefeed_local reply " + id + " from neoforge");
        // Waits for the chat line confirming the reply.
        printed(1, "[chat] Reply sent.");
    }

    @Test
    void neoAdvancementOpensGgCompose() {
        game.run("/join");
        game.run("/advancement story/mine_stone Stone Age");
        // enableAdvancementGg is on from the start settings, so the advancement opens the compose
        // screen.
        until(s -> s.startsWith("screen com.zalvovel.client.screen.ComposeScreen") && s.contains("Stone Age"), "no GG compose");
        game.key("ESCAPE");
        game.key("ESCAPE");
    }

    @Test
    void neoToastClickAfterJoinPoll() throws Exception {
        game.run("/leave");
        String id = post(me, "global", "talk", "neo toast", "");
        // The comment lands while the player is out of the world, so only the next join's poll can
        // bring its toast.
        comment(other, id, "hi neo");
        game.run("/join");
        until("Other One: hi neo");
        game.click("Other One: hi neo");
        until("screen com.zalvovel.client.screen.PostScreen");
        game.key("ESCAPE");
        game.key("ESCAPE");
    }
}
