// Stand-in of NeoForge: the event posted once when the client is set up, after the mods are loaded.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
