// Stand-in of the Fabric API: sends packets to the server (the mod sends none).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
