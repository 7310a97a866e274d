// Stand-in of the game client: the registry context handed to command registration (unused by the mod).
package net.minecraft.commands;

public interface CommandBuildContext {
}
