/*
 * Draws small one-colour icons from a fixed table that maps names to seven text rows, where each
 * '#' is one pixel. draw looks the name up and, row by row, turns each horizontal run of '#' into
 * a single filled rectangle one pixel tall, offset from the given top-left corner. An icon
 * therefore costs a few fills rather than one per pixel.
 */
package com.zalvovel.client.screen;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** 7x7 one-colour pixel icons, drawn with fills like the rest of {@link RetroUi}. */
public final class PixelIcon {

    /** Seven rows of seven pixels each; '#' is drawn. */
    private static final Map<String, String[]> ICONS = Map.ofEntries(
        Map.entry("home", new String[]{"...#...", "..###..", ".#####.", "#######", ".#...#.", ".#.#.#.", ".#.#.#."}),
        Map.entry("bell", new String[]{"...#...", "..###..", ".#####.", ".#####.", ".#####.", "#######", "...#..."}),
        Map.entry("shield", new String[]{"#######", "#.....#", "#.....#", "#.....#", ".#...#.", "..#.#..", "...#..."}),
        Map.entry("user", new String[]{"..###..", "..###..", "..###..", ".......", ".#####.", "#######", "#######"}),
        Map.entry("search", new String[]{".###...", "#...#..", "#...#..", "#...#..", ".####..", "....##.", ".....##"}),
        Map.entry("palette", new String[]{"..###..", ".#####.", "##.#.##", "#######", "##.####", ".###...", "..##..."}),
        Map.entry("discord", new String[]{".#...#.", ".#####.", "#######", "##.#.##", "#######", "##...##", "......."}),
        Map.entry("crown", new String[]{".......", "#..#..#", "##.#.##", "#######", "#######", "#######", "......."}),
        Map.entry("lock", new String[]{"..###..", ".#...#.", ".#...#.", "#######", "###.###", "###.###", "#######"}),
        Map.entry("clock", new String[]{".#####.", "#..#..#", "#..#..#", "#..##.#", "#.....#", "#.....#", ".#####."}),
        Map.entry("key", new String[]{".......", ".##....", "#..#...", "#..####", ".##..##", ".....#.", "......."}),
        Map.entry("plus", new String[]{"...#...", "...#...", "...#...", "#######", "...#...", "...#...", "...#..."}),
        Map.entry("check", new String[]{".......", "......#", ".....##", "#...##.", "##.##..", ".###...", "..#...."}),
        Map.entry("pin", new String[]{"..###..", "..###..", "..###..", ".#####.", "...#...", "...#...", "...#..."}),
        Map.entry("chat", new String[]{"#######", "#.....#", "#.....#", "#.....#", "#######", ".##....", ".#....."}),
        Map.entry("poll", new String[]{".....#.", "...#.#.", "...#.#.", ".#.#.#.", ".#.#.#.", ".#.#.#.", "#######"}),
        Map.entry("img", new String[]{"#######", "#...#.#", "#.....#", "#..#..#", "#.###.#", "#######", "......."}),
        Map.entry("eye", new String[]{".......", "..###..", ".#...#.", "#..#..#", ".#...#.", "..###..", "......."}),
        Map.entry("edit", new String[]{".....#.", "....###", "...###.", "..###..", ".###...", ".##....", "#......"}),
        Map.entry("pos", new String[]{".#####.", "##...##", "##...##", ".#####.", "..###..", "...#...", "......."}));

    private PixelIcon() {}

    /** Draws icon {@code name} with its top-left corner at x, y; an unknown name draws nothing. */
    public static void draw(GuiGraphicsExtractor g, String name, int x, int y, int argbColor) {
        // The table built by Map.ofEntries throws on a lookup with a null key, so a null name is
        // caught here and draws nothing, like an unknown one.
        String[] rows = name == null ? null : ICONS.get(name);
        if (rows == null) return;
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            // One fill per horizontal run of pixels.
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) != '#') continue;
                // end scans forward to the first character that is not '#', or to the row's end.
                // For ".#####." starting at c = 1 it stops at 6, giving one fill from x + 1 to x +
                // 6.
                int end = c;
                while (end < row.length() && row.charAt(end) == '#') end++;
                g.fill(x + c, y + r, x + end, y + r + 1, argbColor);
                // Jumping to end skips the run just drawn. The loop's c++ then steps over end
                // itself, which is a '.' or past the row, so no pixel is missed.
                c = end;
            }
        }
    }
}
