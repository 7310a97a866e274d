package com.zalvovel.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Small emoji glyphs, drawn with the mod's own emoji font instead of
 * Minecraft's default one.
 */
public enum EmojiIcon {
    HEART("heart", "\uD83D\uDC94"),
    COFFIN("coffin", "\u26B0"),
    RING("ring", "\uD83D\uDEDF"),
    NERD("nerd", "\uD83E\uDD13"),
    CUP("cup", "\uD83C\uDFC6"),
    CLOVER("clover", "\uD83C\uDF40"),
    FIRE("fire", "\uD83D\uDD25"),
    ZZZ("zzz", "\uD83D\uDCA4");

    /** Font holding the emoji glyphs. */
    public static final Identifier FONT = Identifier.fromNamespaceAndPath("feed", "emoji");

    /** Lookup key, see {@link #byKey(String)}. */
    public final String key;
    private final String glyph;
    private Component text;

    EmojiIcon(String key, String glyph) {
        this.key = key;
        this.glyph = glyph;
    }

    /**
     * Built once per constant and cached. The style points at the feed:emoji font, so the glyph
     * comes from that font and not the default one.
     */
    private Component text() {
        if (text == null) {
            text = Component.literal(glyph).withStyle(
                    Style.EMPTY.withFont(new FontDescription.Resource(FONT)));
        }
        return text;
    }

    /** Unknown keys fall back to {@link #ZZZ}. */
    public static EmojiIcon byKey(String key) {
        // Linear search over the few constants. A null or unknown key matches nothing and falls
        // through to ZZZ.
        for (EmojiIcon e : values()) {
            if (e.key.equals(key)) return e;
        }
        return ZZZ;
    }

    /**
     * Measured on the same styled component that draw() uses, so width and drawing agree.
     */
    public int width(Font font) {
        return font.width(text());
    }

    /** Draws the icon at x,y in {@code color}. */
    public void draw(GuiGraphicsExtractor g, Font font, int x, int y, int color) {
        g.text(font, text(), x, y, color, false);
    }
}
