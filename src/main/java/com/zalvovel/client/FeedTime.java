/*
 * Formats how long ago a timestamp was as a short localized string of seconds-now, minutes, hours
 * or days, and returns "?" when the input can't be parsed.
 */
package com.zalvovel.client;

import net.minecraft.network.chat.Component;

/** Compact relative timestamp from an ISO instant. */
public final class FeedTime {
    private FeedTime() {}

    /** From an epoch-millisecond timestamp. */
    public static String ago(long epochMs) {
        return ago(java.time.Instant.ofEpochMilli(epochMs).toString());
    }

    public static String ago(String iso) {
        try {
            java.time.Instant t;
            // If Instant.parse rejects the string, it is retried as an offset date-time.
            try { t = java.time.Instant.parse(iso); }
            catch (Exception e) { t = java.time.OffsetDateTime.parse(iso).toInstant(); }
            // Future times clamp to 0 and show as now; whole units come from truncating division,
            // so 7300 s gives hours with 2.
            long s = Math.max(0, java.time.Duration.between(t, java.time.Instant.now()).getSeconds());
            if (s < 60) return Component.translatable("feed.time.now").getString();
            if (s < 3600) return Component.translatable("feed.time.minutes", s / 60).getString();
            if (s < 86400) return Component.translatable("feed.time.hours", s / 3600).getString();
            return Component.translatable("feed.time.days", s / 86400).getString();
        } catch (Exception ignored) {
            return "?";
        }
    }
}
