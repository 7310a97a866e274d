package com.zalvovel.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Bordered pixel-art text button: boxed fill with a drop shadow, an optional
 * colored idle border (from {@link #color}) that switches to the hover style
 * on hover/focus, and an optional {@link PixelIcon} left of the label.
 */
public class RetroButton extends Button {

    private int color = -1;   // -1: use RetroUi.FG unless overridden via color()
    private String icon;

    public RetroButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** Idle border/text color; pass a {@link RetroUi} constant. Hover overrides this to solid white. */
    public RetroButton color(int c) {
        this.color = c;
        return this;
    }

    /** Optional {@link PixelIcon} key drawn to the left of the label. */
    public RetroButton icon(String name) {
        this.icon = name;
        return this;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Inactive buttons never take the hover style, even when focused.
        boolean hover = active && isHoveredOrFocused();
        int idle = color == -1 ? RetroUi.FG : color;
        RetroUi.drawBox(g, getX(), getY(), getWidth(), getHeight(), hover);
        // drawBox strokes its own border; re-stroke with the per-button color
        // when idle, so colored buttons keep their identity.
        if (!hover && active && color != -1) {
            g.outline(getX(), getY(), getWidth(), getHeight(), idle);
        }

        Font font = Minecraft.getInstance().font;
        // Disabled draws GRAY, hover STRONG, otherwise the idle color.
        int textColor = !active ? RetroUi.GRAY : (hover ? RetroUi.STRONG : idle);

        // Reserves the 7px icon plus a 4px gap only when there is a label, so icon-only buttons
        // center the bare icon.
        int iw = icon != null ? (7 + (getMessage().getString().isEmpty() ? 0 : 4)) : 0;
        // Icon and label are centered as one block: width 60, text 30, iw 11 gives an offset of 9.
        int tx = getX() + (getWidth() - font.width(getMessage()) - iw) / 2;
        // vertically center the 9px line height
        int ty = getY() + (getHeight() - 9) / 2 + 1;
        if (icon != null) {
            // Icons are treated as 7px tall for vertical centering.
            PixelIcon.draw(g, icon, tx, getY() + (getHeight() - 7) / 2, textColor);
        }
        g.text(font, getMessage(), tx + iw, ty, textColor, false);
    }
}
