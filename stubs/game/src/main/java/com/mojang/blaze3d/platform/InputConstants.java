// Stand-in of the game client: key codes (GLFW values) and kinds of input.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_E = 69;
    public static final int KEY_J = 74;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
