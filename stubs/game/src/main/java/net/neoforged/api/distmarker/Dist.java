// Stand-in of NeoForge: the physical side (the client here).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
