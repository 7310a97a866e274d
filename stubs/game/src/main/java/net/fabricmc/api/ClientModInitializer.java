// Stand-in of the Fabric loader: a mod's client entrypoint (named in fabric.mod.json under entrypoints.client).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
