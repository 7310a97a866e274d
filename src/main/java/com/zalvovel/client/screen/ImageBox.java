package com.zalvovel.client.screen;

import com.zalvovel.client.PostImages;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/**
 * Draws a post image scaled into a box of size (w, h), or a placeholder while
 * it is loading or after it failed.
 */
public final class ImageBox {

    private ImageBox() {}

    /** Scales an iw x ih image to fit maxW x maxH, keeping its aspect ratio, at most 2x. */
    public static int[] fit(int iw, int ih, int maxW, int maxH) {
        // An unknown or invalid size is treated as 16:9 so the placeholder still has a shape.
        if (iw <= 0 || ih <= 0) { iw = 16; ih = 9; }
        // Example: a 100x50 image in a 300x200 box gives k = min(3, 4) = 3. The cap lowers that to
        // 2, giving 200x100.
        double k = Math.min((double) maxW / iw, (double) maxH / ih);
        k = Math.min(k, 2.0); // small pixel art stays small
        // Each side is at least 8 px, so even a very thin image stays visible.
        return new int[] {Math.max(8, (int) (iw * k)), Math.max(8, (int) (ih * k))};
    }

    public static void draw(GuiGraphicsExtractor g, Font font,
                            PostImages.Tex tex, boolean failed, int x, int y, int w, int h) {
        if (tex != null) {
            // The whole texture (0,0 to tex.w,tex.h) is stretched into the w x h box.
            g.blit(RenderPipelines.GUI_TEXTURED, tex.location(),
                    x, y, w, h, 0, 0, tex.w(), tex.h(), tex.w(), tex.h());
            // thin border around the image
            g.outline(x - 1, y - 1, w + 2, h + 2, RetroUi.GRAY);
            return;
        }
        // Loading or failed: a placeholder with the same footprint.
        g.fill(x, y, x + w, y + h, RetroUi.HOVER_BG);
        g.outline(x - 1, y - 1, w + 2, h + 2, RetroUi.GRAY);
        String label = failed
                ? Component.translatable("feed.image.failed").getString()
                : Component.translatable("feed.image.loading").getString()
                        + (RetroUi.blinkFast() ? "_" : "");
        // The label is drawn only if it fits with 2 px to spare and the box is at least 10 px
        // tall. y + (h - 8) / 2 centres an 8 px line.
        if (font.width(label) < w - 4 && h >= 10) {
            g.text(font, label, x + (w - font.width(label)) / 2,
                    y + (h - 8) / 2, RetroUi.GRAY, false);
        }
    }

    public static void draw(GuiGraphicsExtractor g, Font font, String url, int x, int y, int w, int h) {
        draw(g, font, PostImages.get(url), PostImages.failed(url), x, y, w, h);
    }
}
