/*
 * Reports advancements that become done during a client advancement update by snapshotting done
 * IDs before update() and comparing them afterward. The HEAD hook fills a per-instance set from
 * the shared progress map. The TAIL hook then calls AdvancementHook.onAdvancement for each holder
 * that meets three conditions: the packet touched it, it is now done, and it was not done before.
 * Nothing is reported for the first packet or for reset packets.
 */
package com.zalvovel.mixin;

import com.zalvovel.client.AdvancementHook;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Detects newly completed advancements by diffing the progress map around ClientAdvancements.update(). */
@Mixin(ClientAdvancements.class)
public abstract class FabricAdvancementsMixin {

    /**
     * Live progress map of the mixed-in ClientAdvancements, read by both hooks.
     */
    @Shadow @Final private Map<AdvancementHolder, AdvancementProgress> progress;

    /**
     * IDs that were done before the current update; rebuilt on every HEAD call.
     */
    @Unique private final Set<Identifier> feed$previouslyDone = new HashSet<>();

    /**
     * False until the first update finishes, so the initial sync does not fire for every
     * advancement already earned.
     */
    @Unique private boolean feed$receivedInitialPacket;

    @Inject(method = "update", at = @At("HEAD"))
    private void feed$beforeUpdate(ClientboundUpdateAdvancementsPacket packet, CallbackInfo ci) {
        feed$previouslyDone.clear();
        progress.forEach((holder, state) -> {
            if (state.isDone()) feed$previouslyDone.add(holder.id());
        });
    }

    @Inject(method = "update", at = @At("TAIL"))
    private void feed$afterUpdate(ClientboundUpdateAdvancementsPacket packet, CallbackInfo ci) {
        // The first packet is the initial sync; only later non-reset packets report new advancements.
        if (feed$receivedInitialPacket && !packet.shouldReset()) {
            progress.forEach((holder, state) -> {
                // Checking packet membership limits reports to advancements this packet changed.
                if (packet.getProgress().containsKey(holder.id())
                        && state.isDone() && !feed$previouslyDone.contains(holder.id()))
                    AdvancementHook.onAdvancement(holder);
            });
        }
        feed$receivedInitialPacket = true;
    }
}
