/*
 * Shows one post image over a near-black backdrop. Each frame it is fitted through ImageBox.fit
 * and drawn centred above a close hint, and any click or Esc returns to the parent.
 */
package com.zalvovel.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The full-size image viewer: dark backdrop, the image fit to the window,
 * Esc or any click back to what was there.
 */
public class ImageViewScreen extends Screen {

    private final Screen parent;
    private final String url;
    /**
     * The image's natural size is used only to fit it; values of zero or below fall back to 16:9
     * in ImageBox.fit.
     */
    private final int iw, ih;

    public ImageViewScreen(Screen parent, String url, int iw, int ih) {
        super(Component.empty());
        this.parent = parent;
        this.url = url;
        this.iw = iw;
        this.ih = ih;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xF0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // This leaves 12 px on each side and 34 px of height for the margins and the hint; the
        // vertical centring takes 10 px off so the image sits above the hint line.
        int[] s = ImageBox.fit(iw, ih, width - 24, height - 34);
        ImageBox.draw(g, font, url, (width - s[0]) / 2, (height - 10 - s[1]) / 2, s[0], s[1]);
        String hint = Component.translatable("feed.image.close").getString();
        g.text(font, hint, (width - font.width(hint)) / 2, height - 14, RetroUi.GRAY, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        onClose();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
