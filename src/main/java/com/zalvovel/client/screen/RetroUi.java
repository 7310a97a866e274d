package com.zalvovel.client.screen;

import com.zalvovel.client.AvatarCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Shared pixel-art rendering helpers and palette for every feed screen. */
public final class RetroUi {

    /** Feed palette (always 0xAARRGGBB). */
    public static int BG = 0xFF000000;
    public static int FG = 0xFFD6D6D6;
    public static int GRAY = 0xFF8A8A8A;
    public static int HOVER_BG = 0xFF1C1C1C;
    public static int ACCENT = 0xFFFFFF55;
    public static int SHADOW = 0xFF2E2E2E;
    public static int ERROR = 0xFFFF5555;
    public static int STRONG = 0xFFFFFFFF;
    public static int CYAN = 0xFF55FFFF;
    public static int PAGE = 0xFF000000;
    public static int DIM = 0xC8000000;

    /** Drop-shadow offset of boxes, in pixels. */
    public static final int SHADOW_OFFSET = 3;

    private RetroUi() {}

    /** Draws text without shadow, horizontally centered on {@code cx}. */
    public static void centered(GuiGraphicsExtractor g, Font font, String text, int cx, int y, int color) {
        g.text(font, text, cx - font.width(text) / 2, y, color, false);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color) {
        centered(g, font, text.getString(), cx, y, color);
    }

    /** Whether the screen currently open is one of our own. */
    public static boolean flatFields() {
        var screen = Minecraft.getInstance().screen;
        return screen != null && screen.getClass().getName().startsWith("com.zalvovel.");
    }

    public static void drawBox(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered) {
        g.fill(x + SHADOW_OFFSET, y + SHADOW_OFFSET, x + w + SHADOW_OFFSET, y + h + SHADOW_OFFSET, SHADOW);
        g.fill(x, y, x + w, y + h, hovered ? HOVER_BG : BG);
        g.outline(x, y, w, h, hovered ? FG : GRAY);
    }

    /** Height of a chip, in pixels. */
    public static final int CHIP_H = 12;

    public static int chipWidth(Font font, String text) {
        return font.width(text) + 9;
    }

    public static void drawChip(GuiGraphicsExtractor g, Font font, String text,
                                int x, int y, int color, boolean inverted) {
        drawChip(g, font, text, x, y, color, inverted, BG);
    }

    /** Outlined label; inverted chips are filled with {@code color} and draw their text in BG. */
    public static void drawChip(GuiGraphicsExtractor g, Font font, String text,
                                int x, int y, int color, boolean inverted, int bg) {
        int w = chipWidth(font, text);
        g.fill(x, y, x + w, y + CHIP_H, inverted ? color : bg);
        g.outline(x, y, w, CHIP_H, color);
        g.text(font, text, x + 5, y + (CHIP_H - 8) / 2, inverted ? BG : color, false);
    }

    public static int reactionChipWidth(Font font, EmojiIcon icon, String count) {
        return 4 + icon.width(font) + 3 + font.width(count) + 5;
    }

    public static void drawReactionChip(GuiGraphicsExtractor g, Font font, EmojiIcon icon, int count,
                                        int x, int y, int color, boolean inverted, int bg) {
        drawReactionChip(g, font, icon, count, x, y, color, inverted, bg, false);
    }

    /** Icon + count chip; inverted fills it with {@code color}, hover highlights it. */
    public static void drawReactionChip(GuiGraphicsExtractor g, Font font, EmojiIcon icon, int count,
                                        int x, int y, int color, boolean inverted, int bg, boolean hover) {
        String text = String.valueOf(count);
        int w = reactionChipWidth(font, icon, text);
        int c = inverted ? BG : (hover ? FG : GRAY);
        g.fill(x, y, x + w, y + CHIP_H, inverted ? color : (hover ? HOVER_BG : bg));
        g.outline(x, y, w, CHIP_H, inverted ? color : (hover ? FG : GRAY));
        icon.draw(g, font, x + 4, y + (CHIP_H - 7) / 2, c);
        g.text(font, text, x + 4 + icon.width(font) + 3, y + (CHIP_H - 8) / 2, c, false);
    }

    /** Draws the cached avatar for {@code key}, or a gray tile with the name's initial. */
    public static void drawAvatar(GuiGraphicsExtractor g, Font font, String key, String name,
                                  int x, int y, int size) {
        Identifier skin = AvatarCache.get(key);
        if (skin != null) {
            g.blit(skin, x, y, 0, 0, size, size, size, size);
        } else {
            g.fill(x, y, x + size, y + size, GRAY);
            String initial = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
            g.text(font, initial, x + (size - font.width(initial)) / 2 + 1,
                y + (size - 8) / 2, BG, false);
        }
    }

    /** Boxed button with a centered label; disabled is GRAY, hover is FG. */
    public static void drawButton(GuiGraphicsExtractor g, Font font, String label,
                                  int x, int y, int w, int h, boolean hover, boolean enabled, int color) {
        drawBox(g, x, y, w, h, hover && enabled);
        int c = !enabled ? GRAY : (hover ? FG : color);
        g.text(font, label, x + (w - font.width(label)) / 2 + 1, y + (h - 8) / 2 + 1, c, false);
    }

    /** Width of a flat button with 6px horizontal label padding. */
    public static int buttonWidth(Font font, String label) {
        return font.width(label) + 12;
    }

    /** Toggles every 500 ms. */
    public static boolean blink() {
        return System.currentTimeMillis() / 500 % 2 == 0;
    }

    /** Toggles every 300 ms. */
    public static boolean blinkFast() {
        return System.currentTimeMillis() / 300 % 2 == 0;
    }

    /** Turns line breaks into spaces, collapses runs of spaces and trims; null becomes "". */
    public static String flatten(String s) {
        if (s == null || s.isEmpty()) return "";
        return s.replace('\r', ' ').replace('\n', ' ')
            .replaceAll(" +", " ")
            .trim();
    }

    /** Draws {@code text} preceded by a blinking "_" cursor. */
    public static void drawBlinkingTitle(GuiGraphicsExtractor g, Font font, String text,
                                         int x, int y, int color) {
        if (blink())
            g.text(font, "_", x, y, color, false);
        g.text(font, text, x + font.width("_ "), y, color, false);
    }

    /** Coordinate triples like [x y z] wrap as single words. */
    private static final java.util.regex.Pattern COORDS = java.util.regex.Pattern.compile(
        "\\[-?\\d{1,8} -?\\d{1,4} -?\\d{1,8}(?: (?:nether|end))?]");

    /**
     * Wraps text to {@code width}, breaking at newlines and spaces only.
     * Spaces inside coordinate triples are masked for the split and restored per word.
     */
    public static java.util.List<String> wrap(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null) return lines;
        java.util.regex.Matcher m = COORDS.matcher(text);
        StringBuilder glued = new StringBuilder();
        while (m.find())
            m.appendReplacement(glued, java.util.regex.Matcher.quoteReplacement(m.group().replace(' ', '\u0001')));
        m.appendTail(glued);
        for (String raw : glued.toString().split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String rawWord : raw.split(" ")) {
                String word = rawWord.replace('\u0001', ' ');
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (font.width(candidate) > width && !line.isEmpty()) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
