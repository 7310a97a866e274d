// Stand-in of the game client: word wrap with the font's metrics.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    /** The advance of one char. */
    public interface WidthProvider {
        int width(char c);
    }

    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) {
        this.widths = widths;
    }

    /** Wraps at spaces and line breaks (inside a word only when the word alone is too wide). */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (int[] r : lineRanges(text, maxWidth)) lines.add(FormattedText.of(text.substring(r[0], r[1])));
        return lines;
    }

    /** Stand-in: the wrapped lines as [start, end) ranges of {@code text}; the space or line break at a wrap is in none. */
    public List<int[]> lineRanges(String text, int maxWidth) {
        List<int[]> lines = new ArrayList<>();
        int start = 0;
        int width = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.add(new int[] {start, i});
                start = i + 1;
                width = 0;
                space = -1;
                continue;
            }
            if (c == ' ') space = i;
            width += widths.width(c);
            if (width > maxWidth && i > start) {
                int end = space > start ? space : i;
                lines.add(new int[] {start, end});
                start = space > start ? space + 1 : i;
                width = 0;
                space = -1;
                i = start - 1;
            }
        }
        lines.add(new int[] {start, text.length()});
        return lines;
    }
}
