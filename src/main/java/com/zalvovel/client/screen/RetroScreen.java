package com.zalvovel.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base class for retro feed screens: provides a centered, width-capped
 * content column and never pauses the game.
 */
public abstract class RetroScreen extends Screen {

    /** Content column cap: narrow layouts center inside it. */
    protected static final int MAX_CONTENT_W = 360;

    protected RetroScreen(Component title) {
        super(title);
    }

    /** The width available for content at the current resolution, capped. */
    protected int contentWidth() {
        // Leaves at least 12px on each side in narrow windows; width 300 gives 276.
        return Math.min(MAX_CONTENT_W, width - 24);
    }

    /** Left edge of the centered content column. */
    protected int contentLeft() {
        // Width 800 gives a 360-wide column starting at x 220.
        return (width - contentWidth()) / 2;
    }

    /** Never a pause screen. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
