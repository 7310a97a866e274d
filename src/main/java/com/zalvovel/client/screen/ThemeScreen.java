/*
 * Lays out every Theme as a preview card drawn in its own palette, in a grid of two or three
 * columns, followed by a hint line and a row of GUI-scale chips. Rendering and click handling
 * compute the same geometry separately (card width, 72-pixel row pitch, chip offsets, scroll), so
 * the two must be changed together. Clicking a card calls Theme.choose. Clicking a chip writes
 * options.guiScale, saves the options and resizes the GUI. The content height measured while
 * rendering bounds scrolling.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedUtil;
import com.zalvovel.data.PostType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Страница «Темы»: выбор оформления ({@link Theme}) и масштаба интерфейса.
 * Каждая тема показана миниатюрой в собственной палитре.
 */
public class ThemeScreen extends ShellScreen {

    /**
     * Top of the scroll viewport; clicks above it never reach cards or chips.
     */
    private static final int TOP = 24;
    private static final int CARD_H = 62;
    /**
     * Horizontal gap only; the vertical row pitch is the literal 72, which is CARD_H plus 10.
     */
    private static final int GAP = 8;
    // Масштаб интерфейса Minecraft (options.guiScale); 0 — авто.
    private static final int[] SCALES = {0, 2, 3, 4};

    private int scroll;
    /**
     * Written during rendering; until the first frame it is 0, so scrolling clamps to 0.
     */
    private int contentHeight;

    public ThemeScreen(FeedScreen home) {
        super(Component.translatable("feed.theme.title"), home);
    }

    @Override
    protected String navId() {
        return "themes";
    }

    @Override
    protected void init() {
        // Applies any theme change from the config before the first frame.
        Theme.sync();
    }

    /** Три колонки на широкой странице, иначе две. */
    private int cols() {
        return contentWidth() >= 300 ? 3 : 2;
    }

    private int cardW() {
        // Example: width 300 gives 3 columns, and (300 - 16) / 3 = 94 with integer division.
        return (contentWidth() - GAP * (cols() - 1)) / cols();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int x = contentLeft();

        drawTitle(g, title.getString(), tr("feed.theme.sub"), x, TITLE_Y, x + contentWidth());

        int bottom = height - 4;
        // Clips from the sidebar's right edge, so scrolled cards cannot draw over the title or the
        // sidebar.
        g.enableScissor(sidebarW(), 22, width, bottom);
        int y0 = TOP - scroll;
        Theme[] all = Theme.values();
        int cw = cardW();
        for (int i = 0; i < all.length; i++) {
            int cx = x + (i % cols()) * (cw + GAP);
            int cy = y0 + (i / cols()) * 72;
            // The mouse must also be inside the viewport, so a card scrolled under the title is
            // not highlighted.
            boolean hover = mouseY >= TOP && mouseY < bottom
                    && mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + CARD_H;
            drawPreview(g, all[i], cx, cy, cw, all[i] == Theme.current(), hover);
        }
        // Rounds rows up: 5 themes in 3 columns give (5 + 2) / 3 = 2 rows, so the hint sits at y0
        // + 146.
        int y = y0 + ((all.length + cols() - 1) / cols()) * 72 + 2;

        g.text(font, tr("feed.theme.hint"), x, y, RetroUi.GRAY, false);
        // The chip row ends up 18 pixels below the grid, the same offset mouseClicked hit-tests.
        y += 16;
        String label = tr("feed.theme.scale");
        g.text(font, label, x, y + 2, RetroUi.GRAY, false);
        int bx = x + font.width(label) + 6;
        int current = minecraft.options.guiScale().get();
        for (int v : SCALES) {
            String l = v == 0 ? tr("feed.theme.scale.auto") : String.valueOf(v);
            int w = RetroUi.chipWidth(font, l);
            boolean on = current == v;
            boolean hover = mouseX >= bx && mouseX < bx + w && mouseY >= y && mouseY < y + RetroUi.CHIP_H;
            RetroUi.drawChip(g, font, l, bx, y, on ? RetroUi.ACCENT : (hover ? RetroUi.FG : RetroUi.GRAY), on);
            // Same advance as in mouseClicked, which rebuilds the chip positions from the label
            // widths.
            bx += w + 3;
        }
        // Measured from y0, so the value does not depend on the current scroll.
        contentHeight = (y + RetroUi.CHIP_H + 6) - y0;

        g.disableScissor();
        drawScrollbar(g, TOP, bottom, scroll, contentHeight);
    }

    /**
     * Миниатюра темы: страница, карточка поста и цвета типов постов — в палитре
     * самой темы.
     */
    private void drawPreview(GuiGraphicsExtractor g, Theme t, int x, int y, int w, boolean selected, boolean hover) {
        // Drop shadow offset by 3 pixels, drawn first so the page covers all of it except the
        // offset edge.
        g.fill(x + 3, y + 3, x + w + 3, y + CARD_H + 3, t.shadow);
        g.fill(x, y, x + w, y + CARD_H, t.page);

        int pw = w - 14;
        g.fill(x + 8, y + 8, x + 8 + pw, y + 34, t.shadow);
        int px = x + 6;
        int py = y + 6;
        g.fill(px, py, px + pw, py + 26, t.bg);
        g.outline(px, py, pw, 26, t.gray);
        g.fill(px + 4, py + 4, px + 12, py + 12, t.accent);
        // Math.min caps each bar so it stays short of the mini card's right edge on narrow cards.
        g.fill(px + 15, py + 5, px + 15 + Math.min(34, pw - 40), py + 7, t.fg);
        g.fill(px + 15, py + 9, px + 15 + Math.min(22, pw - 40), py + 11, t.gray);
        g.fill(px + 4, py + 16, px + 4 + Math.min(30, pw - 10), py + 18, t.fg);
        g.fill(px + 4, py + 20, px + 4 + Math.min(44, pw - 10), py + 22, t.fg);
        // Цвета типов постов в палитре темы.
        PostType[] types = PostType.values();
        for (int j = 0; j < types.length; j++) {
            // Tinted through the previewed theme, not the current one, so a light theme's swatches
            // appear darkened as they will be once applied.
            int c = t.tint(baseOf(types[j]));
            // Swatches run right to left from the card's right edge, 7 pixels apart.
            int sx = x + w - 16 - j * 7;
            g.fill(sx, y + 10, sx + 5, y + 15, c);
        }

        g.outline(x, y, w, CARD_H, selected ? t.accent : (hover ? t.fg : t.gray));

        g.text(font, FeedUtil.clip(font, tr(t.nameKey()), w - 10), x + 6, y + 40, t.fg, false);
        if (selected) {
            g.text(font, tr("feed.theme.selected"), x + 6, y + 50, t.accent, false);
        } else {
            g.text(font, FeedUtil.clip(font, hover ? tr("feed.theme.apply") : tr(t.nameKey() + ".sub"), w - 10),
                    x + 6, y + 50, t.gray, false);
        }
    }

    /** Базовые цвета типов постов (до tint). */
    private static int baseOf(PostType p) {
        // With no default branch, adding a PostType constant stops this switch from compiling
        // until it has a colour.
        return switch (p) {
            case HELP -> 0xFFFFFF55;
            case RIP -> 0xFFFF5555;
            case TALK -> 0xFF55FFFF;
            case GG -> 0xFF55FF55;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only left clicks inside the viewport are handled.
        if (button != 0 || mouseY < TOP || mouseY >= height - 4) return false;

        int x = contentLeft();
        int y0 = TOP - scroll;
        Theme[] all = Theme.values();
        int cw = cardW();
        for (int i = 0; i < all.length; i++) {
            int cx = x + (i % cols()) * (cw + GAP);
            int cy = y0 + (i / cols()) * 72;
            if (mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + CARD_H) {
                Theme.choose(all[i]);
                return true;
            }
        }

        // Чипы масштаба под сеткой тем.
        int y = y0 + ((all.length + cols() - 1) / cols()) * 72 + 18;
        if (mouseY >= y && mouseY < y + RetroUi.CHIP_H) {
            int bx = x + font.width(tr("feed.theme.scale")) + 6;
            for (int v : SCALES) {
                String l = v == 0 ? tr("feed.theme.scale.auto") : String.valueOf(v);
                int w = RetroUi.chipWidth(font, l);
                if (mouseX >= bx && mouseX < bx + w) {
                    // The options are saved and the GUI resized only on a real change; clicking
                    // the active chip is consumed without effect.
                    if (minecraft.options.guiScale().get() != v) {
                        minecraft.options.guiScale().set(v);
                        minecraft.options.save();
                        minecraft.resizeGui();
                    }
                    return true;
                }
                bx += w + 3;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (super.mouseScrolled(mouseX, mouseY, dx, dy)) return true;
        int viewport = height - 4 - TOP;
        // Clamped to [0, contentHeight - viewport]; the step is subtracted, so a positive dy
        // scrolls toward the top.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewport), scroll - (int) (dy * SCROLL_STEP)));
        return true;
    }
}
