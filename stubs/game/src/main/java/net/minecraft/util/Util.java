// Stand-in of the game client: the platform helper; opening a link or a file is printed by the console.
package net.minecraft.util;

import feedstub.game.Console;

import java.io.File;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openUri(String uri) {
            Console.emit("[uri] " + uri);
        }

        public void openFile(File file) {
            Console.emit("[file] " + file.getAbsolutePath());
        }
    }
}
