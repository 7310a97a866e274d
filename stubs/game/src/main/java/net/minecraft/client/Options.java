// Stand-in of the game client: the options (the GUI scale, 0 = auto), kept in <gameDir>/options.txt.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class Options {
    private final File file;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public Options(File gameDirectory) {
        this.file = new File(gameDirectory, "options.txt");
        try {
            if (file.isFile()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (line.startsWith("guiScale:")) guiScale.set(Integer.parseInt(line.substring(9).trim()));
                }
            }
        } catch (IOException | NumberFormatException e) {
            System.err.println("Failed to load options: " + e);
        }
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    /**
     * Writes only guiScale and throws on failure, unlike the game's save, which writes every
     * option and logs errors.
     */
    public void save() {
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), "guiScale:" + guiScale.get() + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
