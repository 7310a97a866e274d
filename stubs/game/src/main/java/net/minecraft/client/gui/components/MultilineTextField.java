// Stand-in of the game client: the text model of a multi-line box (value, cursor, selection, character limit, wrapping).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;

public class MultilineTextField {
    private final Font font;
    private final int width;
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> { };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
    }

    public String value() {
        return value;
    }

    public int cursor() {
        return cursor;
    }

    public void setCharacterLimit(int limit) {
        characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    /** Cut to the character limit; the cursor goes to the end. */
    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectCursor = cursor;
        valueListener.accept(value);
    }

    /** Replaces the selection with {@code text}, cut to the room the character limit leaves. */
    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) return;
        int start = Math.min(cursor, selectCursor);
        int end = Math.max(cursor, selectCursor);
        String s = EditBox.filterText(text, true);
        int room = characterLimit - value.length() + (end - start);
        if (s.length() > room) s = s.substring(0, Math.max(0, room));
        value = new StringBuilder(value).replace(start, end, s).toString();
        cursor = start + s.length();
        selectCursor = cursor;
        valueListener.accept(value);
    }

    /** Moves the cursor; unless selecting, the selection anchor follows it. */
    public void seekCursor(Whence whence, int position) {
        int to = switch (whence) {
            case ABSOLUTE -> position;
            case RELATIVE -> cursor + position;
            case END -> value.length() + position;
        };
        cursor = Math.max(0, Math.min(value.length(), to));
        if (!selecting) selectCursor = cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    /** Stand-in: the selection as [start, end). */
    public int[] selection() {
        return new int[] {Math.min(cursor, selectCursor), Math.max(cursor, selectCursor)};
    }

    private void deleteText(int length) {
        if (!hasSelection()) selectCursor = Math.max(0, Math.min(value.length(), cursor + length));
        insertText("");
    }

    /** Stand-in: the wrapped lines as [start, end) ranges of the value. */
    public List<int[]> lines() {
        return font.getSplitter().lineRanges(value, width);
    }

    /** Stand-in: the index of the line holding {@code position}. */
    public int lineAt(int position) {
        List<int[]> lines = lines();
        int i = 0;
        while (i + 1 < lines.size() && lines.get(i + 1)[0] <= position) i++;
        return i;
    }

    /** Stand-in: moves the cursor to line {@code line} at about {@code x} pixels from its start. */
    public void seekLine(int line, int x) {
        List<int[]> lines = lines();
        int[] r = lines.get(Math.max(0, Math.min(lines.size() - 1, line)));
        seekCursor(Whence.ABSOLUTE, r[0] + font.plainSubstrByWidth(value.substring(r[0], r[1]), x).length());
    }

    /** Editing keys: Enter, Backspace, Delete, arrows, Home/End, Page Up/Down (Shift selects), Ctrl+A/C/V/X. */
    public boolean keyPressed(KeyEvent event) {
        selecting = event.hasShiftDown();
        var keyboard = Minecraft.getInstance().keyboardHandler;
        if (event.hasControlDown()) {
            switch (event.key()) {
                case 65 -> { cursor = value.length(); selectCursor = 0; return true; }
                case 67 -> { keyboard.setClipboard(value.substring(selection()[0], selection()[1])); return true; }
                case 86 -> { insertText(keyboard.getClipboard()); return true; }
                case 88 -> {
                    keyboard.setClipboard(value.substring(selection()[0], selection()[1]));
                    insertText("");
                    return true;
                }
                default -> { }
            }
        }
        int[] line = lines().get(lineAt(cursor));
        int x = font.width(value.substring(line[0], cursor));
        switch (event.key()) {
            case 257, 335 -> insertText("\n");
            case 259 -> deleteText(-1);
            case 261 -> deleteText(1);
            case 262 -> seekCursor(Whence.RELATIVE, 1);
            case 263 -> seekCursor(Whence.RELATIVE, -1);
            case 264 -> seekLine(lineAt(cursor) + 1, x);
            case 265 -> seekLine(lineAt(cursor) - 1, x);
            case 266 -> seekCursor(Whence.ABSOLUTE, 0);
            case 267 -> seekCursor(Whence.END, 0);
            case 268 -> seekCursor(Whence.ABSOLUTE, event.hasControlDown() ? 0 : line[0]);
            case 269 -> seekCursor(event.hasControlDown() ? Whence.END : Whence.ABSOLUTE, event.hasControlDown() ? 0 : line[1]);
            default -> { return false; }
        }
        return true;
    }
}
