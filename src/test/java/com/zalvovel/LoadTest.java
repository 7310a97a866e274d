package com.zalvovel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Fabric loads the mod: its entrypoint ran, its command and its key are there. */
class LoadTest extends GameTest {
    @Test
    void fabricLoadsTheMod() {
        assertTrue(Files.exists(gameDir.resolve("config/feed-fabric.json")));
        game.run("/join");
        assertTrue(game.command("/minefeed_local").contains("Usage: open <post>"), game.printed().toString());
        game.key("J");
        game.waitTicks(2);
        // No account yet: the feed screen hands over to the first-run onboarding.
        assertTrue(game.screen().startsWith("screen com.zalvovel.client.screen.WelcomeScreen"), game.screen());
    }
}
