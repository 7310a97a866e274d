// Stand-in of the game client: a key press (GLFW key code, scancode, GLFW modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
