/*
 * Hides spoiler posts behind a patterned cover until the user reveals them, and remembers which
 * ids are revealed for as long as the process runs. The helper keys for comments and images are
 * built from a post id so that each part is revealed on its own. The set is static and shared by
 * every screen that uses this class.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Maskiert Beitrags-SPOILER bis zur bewussten Enthuellung. */
public final class Spoilers {

    /**
     * Holds the revealed keys: post ids, and the derived comment and image keys.
     */
    private static final Set<String> OPEN = new HashSet<>();

    private Spoilers() {}

    public static boolean isOpen(String id) {
        return id != null && OPEN.contains(id);
    }

    public static void open(String id) {
        if (id == null) return;
        // Langlebig, aber gekappt: ueber 5000 Eintraege wird geleert.
        if (OPEN.size() > 5_000) OPEN.clear();
        OPEN.add(id);
    }

    /** The key of a comment's spoiler, apart from the post with the same id. */
    public static String comment(String id) {
        // The "comment:" prefix keeps a comment's key apart from a post that has the same raw id.
        return id == null ? null : "comment:" + id;
    }

    /** ID fuer den Medienbereich eines Spoilers. */
    public static String image(String id) {
        // The "#img" suffix lets an image stay covered after its text has been revealed.
        return id + "#img";
    }

    /** Zeichnet den verdeckenden Block. */
    public static void drawCover(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean hover) {
        g.fill(x, y, x + w, y + h, hover ? 0xFF3A3A44 : 0xFF2A2A32);
        int dot = hover ? 0xFF4A4A56 : 0xFF363640;
        // A checker of 2x2 dots on a 4 px grid, shifted by 2 px on every other dot row.
        for (int py = 0; py + 2 <= h; py += 4) {
            for (int px = (py / 4 % 2) * 2; px + 2 <= w; px += 4) {
                g.fill(x + px, y + py, x + px + 2, y + py + 2, dot);
            }
        }
        String title = Component.translatable("feed.spoiler").getString();
        String hint = FeedUtil.clip(font, Component.translatable("feed.spoiler.hint").getString(), w - 8);
        // Covers at least 30 px tall move the title up 9 px to make room for the hint. Shorter
        // covers only show the centered title.
        int cy = y + h / 2 - (h >= 30 ? 9 : 4);
        int tw = font.width(title) + 8;
        // A translucent black band behind the title keeps it readable over the dots.
        g.fill(x + w / 2 - tw / 2, cy - 2, x + w / 2 + tw / 2, cy + 9, 0xC0000000);
        RetroUi.centered(g, font, title, x + w / 2, cy, 0xFFFFFFFF);
        if (h >= 30) RetroUi.centered(g, font, hint, x + w / 2, cy + 12, 0xFFB0B0B8);
        g.outline(x, y, w, h, hover ? 0xFFFFFFFF : 0xFF55555F);
    }
}
