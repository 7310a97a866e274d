// Stand-in of the Fabric API: the source of a client command (the mod uses none of its members).
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
