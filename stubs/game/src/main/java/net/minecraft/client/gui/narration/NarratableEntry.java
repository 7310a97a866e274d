// Stand-in of the game client: a widget the narrator could read (no narration here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
