// Stand-in of the Fabric loader: its directories (the config directory is <gameDir>/config, made on first use).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Minecraft.getInstance().gameDirectory.toPath();
    }

    /** The game directory. */
    Path getGameDir();

    default Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
