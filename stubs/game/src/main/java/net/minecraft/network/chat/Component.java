// Stand-in of the game client: a chat/text component (literal or translated text, a style, siblings).
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** Stand-in: this component's own text (translated), without its siblings. */
    String contents();

    MutableComponent copy();

    /** The own text followed by the siblings' texts. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> out.append(text), Style.EMPTY);
        return out.toString();
    }

    /** Stand-in: hands each piece of text, in order, with its style (a sibling's style over its parent's). */
    default void visit(BiConsumer<Style, String> out, Style parent) {
        Style style = getStyle().applyTo(parent);
        String own = contents();
        if (!own.isEmpty()) out.accept(style, own);
        for (Component sibling : getSiblings()) sibling.visit(out, style);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
