/*
 * Hooks screen initialization to add a button that opens the feed screen. The button is added only
 * on the survival and creative inventory screens, and only while the showInventoryButton setting
 * is on.
 */
package com.zalvovel.client;

import com.zalvovel.client.screen.FeedScreen;
import com.zalvovel.client.screen.RetroButton;
import com.zalvovel.mixin.ContainerScreenAccessor;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/** Adds the small "open Feed" button beside the vanilla inventory screens. */
public final class InventoryFeedButton {
    private static final int BTN_W = 24;
    private static final int BTN_H = 20;
    private static final int GAP = 4;

    private InventoryFeedButton() {}

    public static void onScreenInit(Screen current, Consumer<GuiEventListener> addListener) {
        if (!FeedConfig.showInventoryButton()) return;
        if (!(current instanceof InventoryScreen) && !(current instanceof CreativeModeInventoryScreen)) return;
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) current;
        // The button sits to the left of the container panel: with leftPos 100 and offset 0, x =
        // 100 - 24 - 4 = 72, which leaves a 4-pixel gap.
        int x = ((ContainerScreenAccessor) screen).feed$getLeftPos() - BTN_W - GAP + FeedConfig.inventoryButtonOffsetX();
        // Aligned with the panel's top edge and moved by the configured offset, which is clamped
        // to -80..160.
        int y = ((ContainerScreenAccessor) screen).feed$getTopPos() + FeedConfig.inventoryButtonOffsetY();
        addListener.accept(new RetroButton(x, y, BTN_W, BTN_H, Component.translatable("feed.screen.inventory.open"), b -> Minecraft.getInstance().setScreen(new FeedScreen())));
    }
}
