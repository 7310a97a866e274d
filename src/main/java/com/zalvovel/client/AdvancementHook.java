/*
 * Turns an earned advancement into a prefilled GG post. If the feature is on, a player exists and
 * the advancement has a non-blank display title, it fills the configured template with that title
 * and the user's name. It then opens the compose screen on the client thread.
 */
package com.zalvovel.client;

import com.zalvovel.client.screen.ComposeScreen;
import com.zalvovel.client.screen.FeedScreen;
import com.zalvovel.data.PostType;

import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Opens the compose screen with a GG post for an advancement.
 */
public final class AdvancementHook {

    private AdvancementHook() {}

    public static void onAdvancement(AdvancementHolder adv) {
        if (!FeedConfig.advancementGgEnabled()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || adv == null) return;

        // Only advancements that have a display title.
        Optional<DisplayInfo> display = adv.value().display();
        // Advancements with no display info produce a null title and are skipped, as are titles
        // that render to a blank string.
        Component title = display.map(DisplayInfo::getTitle).orElse(null);
        if (title == null) return;

        String name = title.getString();
        if (name.isBlank()) return;

        String text = MessageTemplate.render(
                FeedConfig.advancementTemplate(),
                Map.of("advancement", name, "player", mc.getUser().getName()));
        // Schedules the screen change on the client thread instead of switching screens from the
        // caller's context. The compose screen is given a new FeedScreen.
        mc.execute(() -> mc.setScreen(new ComposeScreen(new FeedScreen(), PostType.GG, text)));
    }
}
