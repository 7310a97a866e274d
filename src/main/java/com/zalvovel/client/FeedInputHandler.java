/*
 * Drains every queued press of the open-feed key, and a press opens the feed screen only when no
 * other screen is showing.
 */
package com.zalvovel.client;

import com.zalvovel.client.screen.FeedScreen;

import net.minecraft.client.Minecraft;

public final class FeedInputHandler {
    public static void onKeyPress() {
        while (ModKeyMappings.OPEN_FEED.consumeClick()) {
            if (Minecraft.getInstance().screen == null) {
                Minecraft.getInstance().setScreen(new FeedScreen());
            }
        }
    }

    private FeedInputHandler() {
    }
}
