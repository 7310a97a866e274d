// Stand-in of the game client: a one-line text field (typing and pasting go through insertText; max length, hint, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Drops what can't be typed in a text field: control characters and the section sign. */
    static String filterText(String text, boolean allowLineBreaks) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= 32 && c != 127 && c != '\u00a7') || (allowLineBreaks && c == '\n')) out.append(c);
        }
        return out.toString();
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    /** Cut to the max length; the cursor and the highlight go to the end; the responder hears it. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
        setCursorPosition(cursorPos);
        setHighlightPos(highlightPos);
    }

    /** Replaces the selection with {@code text} (filtered, cut to the room left under the max length). */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        String s = filterText(text, false);
        if (s.length() > room) s = s.substring(0, room);
        value = new StringBuilder(value).replace(start, end, s).toString();
        setCursorPosition(start + s.length());
        setHighlightPos(cursorPos);
        onValueChange();
    }

    private void deleteChars(int count) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int to = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, to);
        int end = Math.max(cursorPos, to);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        setCursorPosition(start);
        setHighlightPos(start);
        onValueChange();
    }

    private String highlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    private void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    /** Editing keys while focused: Backspace, Delete, arrows, Home/End (Shift selects), Ctrl+A/C/V/X. Enter is left to the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // The game's EditBox takes no keys at all while it is not editable, so arrows and Ctrl+A/C
        // do nothing there. This stub still moves the cursor and copies, and only blocks the
        // edits.
        if (!isActive() || !isFocused()) return false;
        boolean shift = event.hasShiftDown();
        if (event.hasControlDown()) {
            switch (event.key()) {
                case 65 -> { moveCursorTo(value.length(), false); setHighlightPos(0); return true; }
                case 67 -> { Minecraft.getInstance().keyboardHandler.setClipboard(highlighted()); return true; }
                case 86 -> { if (editable) insertText(Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
                case 88 -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(highlighted());
                    if (editable) insertText("");
                    return true;
                }
                default -> { }
            }
        }
        switch (event.key()) {
            // With Ctrl held, Backspace and Delete still remove one character here, unlike the
            // game, where they remove a whole word.
            case 259 -> { if (editable) deleteChars(-1); }
            case 261 -> { if (editable) deleteChars(1); }
            // Ctrl+Left and Ctrl+Right move one character here, unlike the game, where they jump
            // by whole words.
            case 262 -> moveCursorTo(cursorPos + 1, shift);
            case 263 -> moveCursorTo(cursorPos - 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || !editable || filterText(event.codepointAsString(), false).isEmpty()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, (int) Math.floor(event.x()) - textX()).length(), false);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        }
        int color = editable ? textColor : textColorUneditable;
        int x = textX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        displayPos = Math.min(displayPos, cursorPos);
        while (font.width(value.substring(displayPos, cursorPos)) > innerWidth()) displayPos++;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, hint, x, y, color, true);
        } else if (!shown.isEmpty()) {
            g.text(font, shown, x, y, color, true);
        }
        int end = displayPos + shown.length();
        int from = Math.max(displayPos, Math.min(cursorPos, highlightPos));
        int to = Math.min(end, Math.max(cursorPos, highlightPos));
        if (from < to) {
            int sx = x + font.width(value.substring(displayPos, from));
            g.fill(sx, y - 1, sx + font.width(value.substring(from, to)), y + 9, 0x800000FF);
        }
        // This stub draws a steady one-pixel bar. The game blinks its cursor and draws an
        // underscore when the cursor sits at the end of the text.
        if (isFocused() && cursorPos <= end) {
            int cx = x + font.width(value.substring(displayPos, cursorPos));
            g.fill(cx, y - 1, cx + 1, y + 9, color);
        }
    }
}
