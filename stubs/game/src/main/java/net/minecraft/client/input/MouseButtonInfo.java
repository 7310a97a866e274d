// Stand-in of the game client: which mouse button (0 = left), with the GLFW modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
