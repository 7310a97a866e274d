// Stand-in of the game client: the server's advancement update (reset flag, added advancements, progress by id).
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game's packet, this stub carries no set of removed advancement ids.
 */
public class ClientboundUpdateAdvancementsPacket {
    private final boolean reset;
    private final List<AdvancementHolder> added;
    private final Map<Identifier, AdvancementProgress> progress;

    public ClientboundUpdateAdvancementsPacket(boolean reset, List<AdvancementHolder> added,
                                               Map<Identifier, AdvancementProgress> progress) {
        this.reset = reset;
        this.added = added;
        this.progress = progress;
    }

    public boolean shouldReset() {
        return reset;
    }

    public List<AdvancementHolder> getAdded() {
        return added;
    }

    public Map<Identifier, AdvancementProgress> getProgress() {
        return progress;
    }
}
