// Stand-in of the game client: the component the factories return; style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String contents() {
        return key == null ? text : Language.format(key, args);
    }

    /** A shallow copy: same text, style and siblings; changing the copy leaves this one as it is. */
    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Only the colour of the format is applied; the game's withStyle also applies bold, italic,
     * underline and the other non-colour formats.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(Style over) {
        style = over.applyTo(style);
        return this;
    }

    /** 24-bit RGB. */
    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    /**
     * Gives the plain text, where the game's toString gives a debug form of contents, siblings and
     * style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
