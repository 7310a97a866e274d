/*
 * Mixin accessor interface that reads the left and top pixel offsets of a container screen's GUI
 * panel.
 */
package com.zalvovel.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the container screen's resolved GUI position. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    /**
     * Left x of the container panel.
     */
    @Accessor("leftPos") int feed$getLeftPos();
    @Accessor("topPos") int feed$getTopPos();
}
