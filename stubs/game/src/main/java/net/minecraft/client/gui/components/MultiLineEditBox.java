// Stand-in of the game client: a multi-line text box over a MultilineTextField (typing, keys, click, wheel scroll).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;
    private final int textColor;
    private final boolean textShadow;
    private final int cursorColor;
    private int scroll;

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Builder b) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = b.placeholder;
        this.textColor = b.textColor;
        this.textShadow = b.textShadow;
        this.cursorColor = b.cursorColor;
        this.textField = new MultilineTextField(font, width - 2 * PADDING);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setCharacterLimit(int limit) {
        textField.setCharacterLimit(limit);
    }

    public void setValue(String value) {
        textField.setValue(value);
    }

    public String getValue() {
        return textField.value();
    }

    public void setValueListener(Consumer<String> listener) {
        textField.setValueListener(listener);
    }

    private int viewHeight() {
        return height - 2 * PADDING;
    }

    private void scrollToCursor() {
        int y = textField.lineAt(textField.cursor()) * font.lineHeight;
        if (y < scroll) scroll = y;
        if (y + font.lineHeight > scroll + viewHeight()) scroll = y + font.lineHeight - viewHeight();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !textField.keyPressed(event)) return false;
        scrollToCursor();
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused()) return false;
        textField.insertText(event.codepointAsString());
        scrollToCursor();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, textField.lines().size() * font.lineHeight - viewHeight());
        scroll = Math.max(0, Math.min(max, scroll - (int) (scrollY * font.lineHeight)));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Clicking always drops the selection here, unlike the game, where Shift+click extends the
        // selection and dragging selects.
        textField.setSelecting(false);
        textField.seekLine((int) Math.floor((event.y() - getY() - PADDING + scroll) / font.lineHeight),
                (int) Math.floor(event.x()) - getX() - PADDING);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        // No scrollbar is drawn in this stub, unlike the game's box, which shows one when the text
        // is taller than the view.
        g.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        String value = textField.value();
        if (value.isEmpty() && !isFocused()) {
            g.text(font, placeholder, x + PADDING, y + PADDING, 0xFF808080, textShadow);
        }
        List<int[]> lines = textField.lines();
        int[] sel = textField.selection();
        for (int i = 0; i < lines.size(); i++) {
            int[] r = lines.get(i);
            int ly = y + PADDING + i * font.lineHeight - scroll;
            if (r[1] > r[0]) g.text(font, value.substring(r[0], r[1]), x + PADDING, ly, textColor, textShadow);
            int from = Math.max(r[0], sel[0]);
            int to = Math.min(r[1], sel[1]);
            if (from < to) {
                int sx = x + PADDING + font.width(value.substring(r[0], from));
                g.fill(sx, ly - 1, sx + font.width(value.substring(from, to)), ly + font.lineHeight - 1, 0x800000FF);
            }
        }
        // The cursor is drawn every frame here as a steady bar, unlike the game, where it blinks.
        if (isFocused()) {
            int[] r = lines.get(textField.lineAt(textField.cursor()));
            int cx = x + PADDING + font.width(value.substring(r[0], Math.min(r[1], textField.cursor())));
            int cy = y + PADDING + textField.lineAt(textField.cursor()) * font.lineHeight - scroll;
            g.fill(cx, cy - 1, cx + 1, cy + font.lineHeight - 1, cursorColor);
        }
        g.disableScissor();
    }

    public static class Builder {
        private int x;
        private int y;
        private Component placeholder = Component.empty();
        private int textColor = 0xFFE0E0E0;
        private boolean textShadow = true;
        private int cursorColor = 0xFFD0D0D0;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setTextShadow(boolean shadow) {
            this.textShadow = shadow;
            return this;
        }

        public Builder setCursorColor(int color) {
            this.cursorColor = color;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message, this);
        }
    }
}
