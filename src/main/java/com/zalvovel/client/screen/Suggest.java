/*
 * Watches an edit field for an @ or # token that ends at the cursor. After the token has stayed
 * unchanged for 250 ms, it sends one async lookup, for hashtags or for users, and keeps up to five
 * matches. tick() must run regularly to pick up changes, and results are taken only when they
 * still match the current token. render and click lay out the chips the same way, and apply
 * replaces the token through a Field adapter for either editor type.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedApiClient;
import com.zalvovel.mixin.MultiLineEditBoxAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

/** Live-Vorschlaege unter Composer/Suche: `@handle` — Personen · `#tag` — Hashtags. */
public final class Suggest {

    // Vollstaendiger Token direkt vor dem Cursor (Wort-Start darf nicht in einem Wort beginnen).
    private static final Pattern TOKEN =
            Pattern.compile("(?:^|(?<=[\\s(]))([@#])([\\p{L}\\p{N}_.]{1,32})$", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * The time a token must stay unchanged before a lookup is sent.
     */
    private static final long DEBOUNCE_MS = 250;
    private static final int MAX = 5;

    private final Field field;
    private final Supplier<String> space;
    private String token;     // aktueller Trigger, z.B. "@name"
    private int tokenStart;   // Index des Trigger-Zeichens
    /**
     * The token last sent to the server, so each token is requested only once.
     */
    private String asked;
    private long changedAt;
    private List<String> items = List.of();

    public Suggest(Field field, Supplier<String> space) {
        this.field = field;
        this.space = space;
    }

    public boolean active() {
        return token != null && !items.isEmpty();
    }

    public void tick() {
        String v = field.value();
        // Clamps the cursor so substring cannot run past the text.
        int c = Math.min(field.cursor(), v.length());
        // Example: "hi @ab" with the cursor at the end gives the token "@ab" at index 3. "mail@x"
        // gives nothing, because the @ follows a letter.
        Matcher m = TOKEN.matcher(v.substring(0, c));
        String now = null;
        int start = -1;
        if (m.find()) {
            now = m.group(1) + m.group(2);
            start = m.start(1);
        }
        if (!Objects.equals(now, token)) {
            token = now;
            tokenStart = start;
            changedAt = System.currentTimeMillis();
            // When one token changes to another, the old items stay until the new lookup answers.
            if (now == null) {
                items = List.of();
                asked = null;
            }
        }
        // Returns while there is no token, while this token was already asked for, or while the
        // debounce time has not yet passed.
        if (token == null || token.equals(asked)
                || System.currentTimeMillis() - changedAt < DEBOUNCE_MS) return;
        String q = token;
        // Set before the request is sent, so later ticks do not send it again while it is in
        // flight.
        asked = q;
        String prefix = q.substring(1);
        if (q.startsWith("#")) {
            FeedApiClient.INSTANCE.hashtags(space.get(), prefix).whenComplete((list, ex) ->
                    Minecraft.getInstance().execute(() -> {
                        // Runs on the client thread. Responses whose token changed meanwhile are
                        // dropped. A failed one also drops the earlier token's items.
                        if (ex != null && q.equals(token)) items = List.of();
                        if (ex != null || !q.equals(token)) return;
                        List<String> out = new ArrayList<>();
                        for (FeedApiClient.HashtagCount t : list) {
                            if (out.size() >= MAX) break;
                            // Leaves out the tag the user has already typed in full, compared
                            // case-insensitively.
                            if (("#" + t.tag()).equalsIgnoreCase(q)) continue;
                            out.add("#" + t.tag());
                        }
                        items = out;
                    }));
        } else {
            if (prefix.length() < 1) return;
            FeedApiClient.INSTANCE.searchUsers(prefix).whenComplete((list, ex) ->
                    Minecraft.getInstance().execute(() -> {
                        if (ex != null && q.equals(token)) items = List.of();
                        if (ex != null || !q.equals(token)) return;
                        List<String> out = new ArrayList<>();
                        for (FeedApiClient.UserCard u : list) {
                            if (out.size() >= MAX) break;
                            // Users without a tag cannot be inserted, so they are skipped, and so
                            // is an exact match.
                            if (u.tag() == null || ("@" + u.tag()).equalsIgnoreCase(q)) continue;
                            out.add("@" + u.tag());
                        }
                        items = out;
                    }));
        }
    }

    /** Uebernimmt den Vorschlag n: ersetzt den Token vor dem Cursor, am Textende mit Leerzeichen dahinter. */
    public void apply(int n) {
        if (!active() || n < 0 || n >= items.size()) return;
        String pick = items.get(n);
        int end = Math.min(field.cursor(), field.value().length());
        // A space is added only at the end of the text. Example: "hi @ab" becomes "hi @abc " with
        // the cursor after the space.
        String after = end < field.value().length() ? "" : " ";
        field.replace(tokenStart, end, pick + after);
        // Clears the state so the next tick starts fresh. With the space added, the text before
        // the cursor no longer matches a token.
        token = null;
        asked = null;
        items = List.of();
    }

    /** Tab entscheidet: Vorschlag uebernehmen und true — sonst kein Verbrauch. */
    public boolean tab() {
        if (!active()) return false;
        apply(0);
        return true;
    }

    /**
     * Zeichnet die Chipreihe ab (x,y). bg != 0: Hintergrundband als Overlay ueber
     * darunterliegendem Text. Liefert true wenn gezeichnet wurde.
     */
    public boolean render(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                          int mouseX, int mouseY, int bg) {
        if (!active()) return false;
        // Must match the text measured in click, or chip hit areas move away from the drawn chips.
        String hint = "Tab ›";
        int cx = x;
        if (bg != 0) g.fill(x - 2, y - 2, x + w + 2, y + RetroUi.CHIP_H + 2, bg);
        g.text(font, hint, cx, y + 2, RetroUi.GRAY, false);
        cx += font.width(hint) + 4;
        for (int i = 0; i < items.size(); i++) {
            String s = items.get(i);
            int cw = RetroUi.chipWidth(font, s);
            // Chips that do not fit are dropped. click stops at the same chip.
            if (cx + cw > x + w) break;
            boolean hover = mouseX >= cx && mouseX < cx + cw && mouseY >= y && mouseY < y + RetroUi.CHIP_H;
            int color = s.startsWith("#") ? RetroUi.CYAN : RetroUi.ACCENT;
            // The first chip is highlighted as the Tab target unless the mouse is over it.
            RetroUi.drawChip(g, font, s, cx, y, hover ? RetroUi.FG : color, i == 0 && !hover);
            cx += cw + 4;
        }
        return true;
    }

    /** Klick auf einen Chip uebernimmt ihn. */
    public boolean click(Font font, int x, int y, int w, double mouseX, double mouseY) {
        if (!active() || mouseY < y || mouseY >= y + RetroUi.CHIP_H) return false;
        int cx = x + font.width("Tab ›") + 4;
        for (int i = 0; i < items.size(); i++) {
            int cw = RetroUi.chipWidth(font, items.get(i));
            if (cx + cw > x + w) break;
            if (mouseX >= cx && mouseX < cx + cw) {
                apply(i);
                return true;
            }
            cx += cw + 4;
        }
        return false;
    }

    /** Einblick in den Text eines Editors — entkoppelt von MultiLine/EditBox. */
    public interface Field {
        String value();

        int cursor();

        void replace(int start, int end, String text);
    }

    public static Field of(MultiLineEditBox box) {
        // Reaches the editor's inner text field through the mixin accessor. The cast through
        // Object is needed because the accessor interface is added to the class at runtime.
        MultilineTextField tf = ((MultiLineEditBoxAccessor) (Object) box).feed$textField();
        return new Field() {
            @Override public String value() { return tf.value(); }
            @Override public int cursor() { return tf.cursor(); }
            @Override public void replace(int start, int end, String text) {
                // Selects from end back to start, then insertText replaces that selection with the
                // new text.
                tf.seekCursor(Whence.ABSOLUTE, end);
                tf.setSelecting(true);
                tf.seekCursor(Whence.ABSOLUTE, start);
                tf.setSelecting(false);
                tf.insertText(text);
            }
        };
    }

    public static Field of(EditBox box) {
        return new Field() {
            @Override public String value() { return box.getValue(); }
            @Override public int cursor() { return box.getCursorPosition(); }
            @Override public void replace(int start, int end, String text) {
                String v = box.getValue();
                // end is clamped to the text length. Setting the cursor and the highlight to the
                // same position leaves no selection after the insert.
                String nv = v.substring(0, start) + text + v.substring(Math.min(end, v.length()));
                box.setValue(nv);
                box.setCursorPosition(start + text.length());
                box.setHighlightPos(start + text.length());
            }
        };
    }
}
