package com.zalvovel.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/**
 * Factory for the mod's multi-line text area: a {@link MultiLineEditBox}
 * with retro text and cursor colors and no text shadow.
 */
public final class RetroTextArea {

    public static MultiLineEditBox create(Font font, int x, int y, int w, int h,
                                          Component placeholder, Component message) {
        // No shadow and an FG cursor match the shadowless text drawn across the feed screens.
        return MultiLineEditBox.builder()
            .setX(x).setY(y)
            .setPlaceholder(placeholder)
            .setTextColor(RetroUi.FG)
            .setTextShadow(false)
            .setCursorColor(RetroUi.FG)
            .build(font, w, h, message);
    }

    /**
     * Only the static factory is used; no instances.
     */
    private RetroTextArea() {}
}
