// Stand-in of the game client: the frame's partial tick (handed to HUD elements).
package net.minecraft.client;

public interface DeltaTracker {
}
