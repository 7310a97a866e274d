// Stand-in of NeoForge: the event where mods register their key mappings (made, a mapping is already bound: nothing more to do).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {
    }
}
