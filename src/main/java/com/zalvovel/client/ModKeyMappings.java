/*
 * Declares the open-feed key binding, which defaults to J, in its own "feed:general" controls
 * category; FeedInputHandler polls it for clicks.
 */
package com.zalvovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class ModKeyMappings {
    public static final KeyMapping OPEN_FEED = new KeyMapping(
            "key.feed.open",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_J,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("feed", "general"))
    );

    private ModKeyMappings() {
    }
}
