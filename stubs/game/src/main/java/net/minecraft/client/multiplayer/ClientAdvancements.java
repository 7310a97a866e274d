// Stand-in of the game client: the advancements the server sent and their progress; update applies a packet.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;

public class ClientAdvancements {
    private final Map<Identifier, AdvancementHolder> tree = new HashMap<>();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    /** A reset clears all first; then the added advancements join and the progress of known ones is set. */
    public void update(ClientboundUpdateAdvancementsPacket packet) {
        if (packet.shouldReset()) {
            tree.clear();
            progress.clear();
        }
        for (AdvancementHolder holder : packet.getAdded()) tree.put(holder.id(), holder);
        for (Map.Entry<Identifier, AdvancementProgress> e : packet.getProgress().entrySet()) {
            AdvancementHolder holder = tree.get(e.getKey());
            if (holder != null) {
                progress.remove(holder);
                progress.put(holder, e.getValue());
            }
        }
    }

    /** Stand-in: the advancements done so far, as a reset packet (the initial sync of the next join). */
    public ClientboundUpdateAdvancementsPacket doneSoFar() {
        Map<Identifier, AdvancementProgress> done = new HashMap<>();
        progress.forEach((holder, state) -> {
            if (state.isDone()) done.put(holder.id(), state);
        });
        return new ClientboundUpdateAdvancementsPacket(true, done.keySet().stream().map(tree::get).toList(), done);
    }
}
