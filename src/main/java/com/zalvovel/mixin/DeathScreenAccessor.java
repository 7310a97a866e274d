/*
 * Mixin accessor that exposes a death screen's private cause-of-death text component to outside
 * code.
 */
package com.zalvovel.mixin;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the death message (DeathScreen.causeOfDeath is private). */
@Mixin(DeathScreen.class)
public interface DeathScreenAccessor {
    /**
     * Returns the death message component.
     */
    @Accessor("causeOfDeath") Component feed$getCauseOfDeath();
}
