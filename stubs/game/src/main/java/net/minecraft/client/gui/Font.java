// Stand-in of the game client: the font, with fixed metrics (9 px lines; a fixed advance per character).
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;

public class Font {
    private static final String[] WIDTHS = {"", "", "!',.:;i|", "`l", " I[]t", "\"()*<>fk{}", "", "@~"};

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(Font::charWidth);

    /** The advance of one UTF-16 char, in GUI pixels: 6 for most, less for narrow ones, 9 for emoji and symbols. */
    public static int charWidth(char c) {
        if (c < 32 || Character.isLowSurrogate(c)) return 0;
        if (Character.isHighSurrogate(c) || (c >= 0x2600 && c < 0x2800)) return 9;
        for (int w = 2; w < WIDTHS.length; w++) {
            if (WIDTHS[w].indexOf(c) >= 0) return w;
        }
        return 6;
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += charWidth(text.charAt(i));
        return w;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
