// Stand-in of the game client: the source of a command (the mod uses none of its members).
package net.minecraft.commands;

public class CommandSourceStack {
}
