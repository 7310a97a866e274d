// Stand-in of the game client: an immutable text style (colour, underline, click/hover events, font).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final Integer color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(Integer color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent, FontDescription font) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public Style withColor(ChatFormatting format) {
        return new Style(format == null ? null : format.getColor(), underlined, clickEvent, hoverEvent, font);
    }

    /** 24-bit RGB. */
    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, underlined, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean on) {
        return new Style(color, on, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, underlined, event, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, underlined, clickEvent, event, font);
    }

    public Style withFont(FontDescription description) {
        return new Style(color, underlined, clickEvent, hoverEvent, description);
    }

    /** 24-bit RGB, or null when the text takes the colour it is drawn with. */
    public Integer getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** This style over {@code parent}: what this one leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        return new Style(color != null ? color : parent.color, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                font != null ? font : parent.font);
    }
}
