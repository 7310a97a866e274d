package com.zalvovel;

import feedstub.game.Console;
import feedstub.server.FeedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

/**
 * Base of the tests: the backend stand-in on port 443 and the game stand-in, headless, with the mod
 * loaded by its loader (NeoForge for test classes named *NeoForgeTest, else Fabric). Surefire gives
 * every test class its own JVM, since the game and the mod are singletons.
 */
public abstract class GameTest {
    protected static FeedServer server;
    protected static Console game;
    protected static Path gameDir;

    @BeforeAll
    static void startGame(TestInfo info) throws Exception {
        server = FeedServer.start(443, null, null);
        gameDir = Files.createTempDirectory("feed-game");
        String loader = info.getTestClass().orElseThrow().getSimpleName().endsWith("NeoForgeTest") ? "neoforge" : "fabric";
        game = Main.launch("--loader", loader, "--gameDir", gameDir.toString(),
                "--username", "Tester", "--uuid", "7e57e57e-0000-4000-8000-000000000001", "--xuid", "0");
    }

    @AfterAll
    static void stopGame() {
        if (game != null) game.quit();
        if (server != null) server.stop();
    }
}
