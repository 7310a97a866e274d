/*
 * Mixin accessor that hands out a multi-line edit box's underlying text field object.
 */
package com.zalvovel.mixin;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the edit box's MultilineTextField. */
@Mixin(MultiLineEditBox.class)
public interface MultiLineEditBoxAccessor {
    /**
     * Returns the field instance that the edit box wraps.
     */
    @Accessor("textField") MultilineTextField feed$textField();
}
