package com.zalvovel.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.Font;

/** Small text helpers shared by the screens, the poller and the settings files. */
public final class FeedUtil {
    private static final String ELLIPSIS = "…";

    private FeedUtil() {}

    /**
     * {@code text} cut to {@code maxWidth} pixels with an ellipsis; never wider than maxWidth.
     * Null text or a width of zero or less gives "".
     */
    public static String clip(Font font, String text, int maxWidth) {
        if (text == null || maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        int room = maxWidth - font.width(ELLIPSIS);
        // Too narrow even for the ellipsis: a bare cut is all that fits.
        if (room <= 0) return font.plainSubstrByWidth(text, maxWidth);
        return font.plainSubstrByWidth(text, room).stripTrailing() + ELLIPSIS;
    }

    /** The string at {@code key}, or null for a null object, a missing key, JSON null, an object or an array. */
    public static String jstr(JsonObject o, String key) {
        // Numbers come back as their string form.
        return o == null || !o.has(key) || !o.get(key).isJsonPrimitive() ? null : o.get(key).getAsString();
    }
}
