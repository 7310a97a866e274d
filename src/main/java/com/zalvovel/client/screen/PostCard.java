/*
 * Builds, paints and hit-tests one feed post card. `layout` runs once per post and width to wrap
 * the text, size the image and sum the card height. `draw` and `hit` then derive every position
 * from that `Layout` through the same helpers (`imageY`, `pollY`, `footerY`, `chipsX`,
 * `clippedAuthor`), so the click areas line up with what is painted. Text lines are split into
 * segments by `TagText`: `drawRich` colours them and `linkAt` walks the same x positions back to a
 * link string, which `hit` turns into a `Hit`. Spoiler open state lives in `Spoilers`, keyed by
 * post id for text and by `Spoilers.image(id)` for the image; `reveal` writes to it.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedTime;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.data.Post;
import com.zalvovel.data.PostType;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Пост-карточка. Раскладываем один раз ({@link Layout}), потом рисуем и считаем
 * попадания кликов от одной раскладки — координаты совпадают с рисунком.
 */
public final class PostCard {

    /**
     * Inner margin on each side of the card; text, image, poll and footer all get width w - 2*PAD.
     */
    public static final int PAD = 6;
    /**
     * Vertical step per text line; `hit` divides by it to find which line was clicked.
     */
    public static final int LINE = 10;
    public static final int GAP = 4;

    /**
     * Header band: the 16 px avatar and name row start at y+6, and the time row sits at y+15.
     */
    private static final int TEXT_TOP = 28; // до строк текста (за ними картинка/опрос/футер)
    /**
     * Reserved at the bottom of the card; the footer chips start at y + h - FOOTER + 1.
     */
    private static final int FOOTER = 18;
    /**
     * Each option row is painted POLL_ROW-2 tall, so rows are separated by a 2 px gap.
     */
    public static final int POLL_ROW = 14;
    /** Плашка 18+. */
    public static final String NSFW = "18+";

    /**
     * CARD is the fallback when `hit` finds nothing more specific under the cursor.
     */
    public enum Kind { CARD, AUTHOR, MENTION, HASHTAG, COORDS, POLL, REACTION, IMAGE, COMMENTS, SPOILER }

    /**
     * value is null for CARD and COMMENTS; for SPOILER it is "text" or "img", which `reveal`
     * reads.
     */
    public record Hit(Kind kind, String value) {}

    /** Разложенный пост: переносы и размер картинки уже посчитаны. */
    public record Layout(Post post, List<String> lines, int w, int h, int imgW, int imgH) {}

    private PostCard() {}

    // ============ раскладка ============

    /** Потолок высоты картинки: в обычной и полноэкранной ленте место разное. */
    public static int imageMaxH(int screenH, boolean full) {
        // Example: screenH 480 in full mode gives min(220, 240) = 220. In normal mode 480/3 = 160
        // is capped to 140. A 150 px screen in normal mode gives 50, raised to the floor of 72.
        return full ? Math.max(90, Math.min(220, screenH / 2)) : Math.max(72, Math.min(140, screenH / 3));
    }

    /** Раскладка: переносы текста, размер картинки и полная высота карточки. */
    public static Layout layout(Font font, Post p, int w, int screenH, boolean fullscreen) {
        // Height starts with the header plus one LINE per wrapped line, e.g. 3 lines give 28 + 30
        // = 58.
        List<String> lines = wrap(font, p.text, w - PAD * 2);
        int h = TEXT_TOP + lines.size() * LINE;

        int iw = 0;
        int ih = 0;
        if (p.imageUrl != null) {
            // The image is fitted inside the text width and the screen-dependent height cap, and
            // PAD is added below it.
            int[] box = ImageBox.fit(p.imageW, p.imageH, w - PAD * 2, imageMaxH(screenH, fullscreen));
            iw = box[0];
            ih = box[1];
            h += ih + PAD;
        }
        // Adds 0 when the post has no poll.
        h += pollHeight(p);
        h += FOOTER;
        // `draw` and `hit` read w and h from here instead of recomputing them, so they must be
        // given the same x and y.
        return new Layout(p, lines, w, h, iw, ih);
    }

    public static List<String> wrap(Font font, String text, int w) {
        // Null text wraps as an empty string rather than failing.
        return TagText.closeSpoilers(
                RetroUi.wrap(font, text != null ? text : "", w));
    }

    // ============ спойлеры ============

    /** Открыть спойлер, на который кликнули в ленте — {@code img} это картинка. */
    public static void reveal(String postId, Hit hit) {
        // "img" opens the image key. Any other value, e.g. "text", opens the post id, which `draw`
        // and `hit` check for all text lines of the post together.
        Spoilers.open("img".equals(hit.value()) ? Spoilers.image(postId) : postId);
    }

    /** Картинка под спойлером: за ней плашка, пока не раскрыли. */
    private static boolean coveredImage(Post p) {
        // The image is covered only when the post flags it and its image key has not been opened
        // yet.
        return p.imageSpoiler && !Spoilers.isOpen(Spoilers.image(p.id));
    }

    private static int pollHeight(Post p) {
        // Two px top gap, one row per option and 10 px for the summary line: 3 options give 2 + 42
        // + 10 = 54.
        return p.hasPoll() ? 2 + p.pollOptions.size() * POLL_ROW + 10 : 0;
    }

    /** Где у разобранного поста сидит опрос: прямо над футером. */
    private static int pollY(Layout l, int y) {
        // Expands to y + h - FOOTER - pollHeight, exactly where `layout` added the poll block
        // before the footer.
        return footerY(l, y) - 1 - pollHeight(l.post());
    }

    // ============ рисование ============

    private static String author(Post p) {
        // "?" stands in for a null or empty author, both in the name and the avatar fallback.
        return (p.author != null && !p.author.isEmpty()) ? p.author : "?";
    }

    /** Подпись рядом с именем: у Discord-постов — метка, иначе никнейм с сайта. */
    private static String handle(Post p) {
        if (p.fromDiscord) {
            return "Discord";
        }
        // An empty result tells `draw` to skip the handle.
        return p.authorTag != null ? "@" + p.authorTag : "";
    }

    /** X чипа префикса у правого края карточки. */
    private static int chipX(Font font, Layout l, int x) {
        // The prefix chip is right-aligned, ending PAD px before the card's right edge.
        return x + l.w() - PAD - RetroUi.chipWidth(font, l.post().displayPrefix());
    }

    /** X левого края всех чипов, учтя и возможную плашку 18+. */
    private static int chipsX(Font font, Layout l, int x) {
        int cx = chipX(font, l, x);
        // The 18+ chip sits 3 px left of the prefix chip; `draw` paints it at the same offset.
        return l.post().nsfw ? cx - RetroUi.chipWidth(font, NSFW) - 3 : cx;
    }

    /** The author's name as drawn: clipped to end 8 px before the chips, which start at chipsLeft. */
    private static String clippedAuthor(Font font, Post p, int nameX, int chipsLeft) {
        // The name keeps at least 20 px even when the chips crowd it. `draw` and `hit` both
        // measure this clipped string, so the clickable name width matches the painted one.
        return FeedUtil.clip(font, author(p), Math.max(20, chipsLeft - nameX - 8));
    }

    private static int imageY(Layout l, int y) {
        // The image starts 2 px below the last text line, inside the ih + PAD that `layout`
        // reserved.
        return y + TEXT_TOP + l.lines().size() * LINE + 2;
    }

    private static int footerY(Layout l, int y) {
        // The footer band starts 1 px below the FOOTER-high strip reserved at the card bottom.
        return y + l.h() - FOOTER + 1;
    }

    /**
     * Рисует карточку по готовой раскладке. interactive=false — без подсветки
     * элементов под курсором.
     * spaceName — метка пространства в строке времени; может быть null.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, Layout l, int x, int y,
                            boolean hovered, boolean interactive, int mouseX, int mouseY,
                            String spaceName) {
        Post p = l.post();
        PostType type = p.postType();
        int w = l.w();

        RetroUi.drawBox(g, x, y, w, l.h(), hovered);
        // Chips and poll rows are filled with this colour so they follow the card's hover state.
        int bg = hovered ? RetroUi.HOVER_BG : RetroUi.BG;

        // аватар
        RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(p.uuid, p.avatar), author(p),
                x + PAD, y + 6, 16);

        int chipsLeft = chipsX(font, l, x);
        // Avatar at x+PAD, 16 px wide, then a 5 px gap.
        int nameX = x + PAD + 16 + 5;
        boolean mine = FeedApiClient.isMine(p.uuid);
        String name = clippedAuthor(font, p, nameX, chipsLeft);
        // The hover area runs from the avatar's left edge to the end of the drawn name, the same
        // box `hit` returns AUTHOR for. Discord posts and posts without uuid never highlight.
        boolean nameHover = interactive && !p.fromDiscord && p.uuid != null
                && mouseX >= x + PAD && mouseX < nameX + font.width(name)
                && mouseY >= y + 6 && mouseY < y + 6 + 16;
        // The viewer's own name always stays in the accent colour, taking precedence over hover.
        g.text(font, name, nameX, y + 6,
                mine ? RetroUi.ACCENT : nameHover ? RetroUi.STRONG : RetroUi.FG, false);

        // подпись рядом с именем
        String handle = handle(p);
        int hx = nameX + font.width(name) + 4;
        // The handle is dropped entirely, not clipped, unless it ends at least 4 px before the
        // chips.
        if (!handle.isEmpty() && hx + font.width(handle) < chipsLeft - 4) {
            g.text(font, handle, hx, y + 6, RetroUi.GRAY, false);
        }

        // строка под именем: время, пространство, edited; у закреплённых впереди значок и метка
        String mark = FeedTime.ago(p.createdAt)
                + (spaceName != null ? " · " + spaceName : "")
                + (p.edited ? " · " + Component.translatable("feed.post.edited").getString() : "");
        int markX = nameX;
        // A pinned post shifts the time row right by the 10 px icon and the label width. A
        // separator is then prepended, so it reads "label · ago".
        if (p.pinned) {
            PixelIcon.draw(g, "pin", markX, y + 6 + 9, RetroUi.ACCENT);
            markX += 10;
            String pinned = Component.translatable("feed.post.pinned").getString();
            g.text(font, pinned, markX, y + 6 + 9, RetroUi.ACCENT, false);
            markX += font.width(pinned);
            mark = " · " + mark;
        }
        // The time row is clipped to stop 4 px before the chips, with a 20 px floor.
        g.text(font, FeedUtil.clip(font, mark, Math.max(20, chipsLeft - markX - 4)),
                markX, y + 6 + 9, RetroUi.GRAY, false);

        // плашка — у кого какая
        RetroUi.drawChip(g, font, p.displayPrefix(), chipX(font, l, x),
                y + 6, p.prefixColor(), false, bg);

        // 18+ — левее плашки префикса
        if (p.nsfw) {
            int nw = RetroUi.chipWidth(font, NSFW);
            RetroUi.drawChip(g, font, NSFW, chipX(font, l, x) - nw - 3, y + 6,
                    RetroUi.ERROR, false, bg);
        }

        // текст. Нераскрытый спойлер рисуется плашкой.
        int ty = y + TEXT_TOP;
        for (String line : l.lines()) {
            // When not interactive, mouseX -1 is passed so hover underlines stay off for lines at
            // non-negative x. Text spoilers are revealed by the post id.
            drawRich(g, font, line, x + PAD, ty, RetroUi.FG,
                    interactive ? mouseX : -1, mouseY, Spoilers.isOpen(p.id));
            ty += LINE;
        }

        // картинка
        if (p.imageUrl != null) {
            int ix = x + PAD;
            int iy = imageY(l, y);
            // Drop shadow offset 2 px right and down behind the image.
            g.fill(ix + 2, iy + 2, ix + l.imgW() + 3, iy + l.imgH() + 3, RetroUi.SHADOW);
            boolean imgHover = interactive
                    && mouseX >= ix && mouseX < ix + l.imgW()
                    && mouseY >= iy && mouseY < iy + l.imgH();
            // картинка под спойлером закрыта обложкой, пока не раскрыли
            if (coveredImage(p)) {
                Spoilers.drawCover(g, font, ix, iy, l.imgW(), l.imgH(), imgHover);
            } else {
                ImageBox.draw(g, font, p.imageUrl, ix, iy, l.imgW(), l.imgH());
            }
            // увеличить — отдельная обводка и плюс в углу, чтобы было визуально понятно
            if (imgHover && !coveredImage(p)) {
                g.outline(ix - 1, iy - 1, l.imgW() + 2, l.imgH() + 2, RetroUi.FG);
                int bx = ix + l.imgW() - 12;
                int by = iy + l.imgH() - 12;
                // Semi-transparent dark square behind the plus icon in the bottom-right corner.
                g.fill(bx, by, bx + 11, by + 11, 0xC8000000);
                PixelIcon.draw(g, "plus", bx + 2, by + 2, 0xFFFFFFFF);
            }
        }

        // опрос
        if (p.hasPoll()) {
            drawPoll(g, font, p, x + PAD, pollY(l, y), w - PAD * 2, interactive, mouseX, mouseY, bg);
        }

        // футер: реакции + комменты
        int fy = footerY(l, y);
        int fx = x + PAD;
        // Reaction chips run left to right with 4 px gaps. `hit` repeats these widths, so any
        // change to sizing here must be mirrored there.
        for (String key : type.reactions()) {
            int count = p.reactionCount(key);
            EmojiIcon icon = EmojiIcon.byKey(key);
            int rw = RetroUi.reactionChipWidth(font, icon, String.valueOf(count));
            boolean h = interactive && mouseX >= fx && mouseX < fx + rw && mouseY >= fy && mouseY < fy + RetroUi.CHIP_H;
            RetroUi.drawReactionChip(g, font, icon, count, fx, fy,
                    type.accent(), p.mine(key), bg, h);
            fx += rw + 4;
        }
        // счётчик комментариев
        String cm = String.valueOf(p.commentCount);
        // Comment chip width is text width + 18: icon at +4, number at +13.
        int cw = font.width(cm) + 18;
        g.fill(fx, fy, fx + cw, fy + RetroUi.CHIP_H, bg);
        g.outline(fx, fy, cw, RetroUi.CHIP_H, RetroUi.GRAY);
        PixelIcon.draw(g, "chat", fx + 4, fy + 2, RetroUi.GRAY);
        g.text(font, cm, fx + 13, fy + 2, RetroUi.GRAY, false);
    }

    private static void drawPoll(GuiGraphicsExtractor g, Font font, Post p, int x, int y,
                                 int w, boolean interactive, int mouseX, int mouseY, int bg) {
        int total = p.pollTotal();
        // Percentages appear once the viewer has voted (pollMy >= 0), when the poll is closed, or
        // to the poll's author.
        boolean results = p.pollMy >= 0 || p.solved || FeedApiClient.isMine(p.uuid);
        int py = y + 2;
        for (int i = 0; i < p.pollOptions.size(); i++) {
            // Rows highlight only while the poll is open, matching `hit`, which ignores closed
            // polls.
            boolean h = interactive && !p.solved
                    && mouseX >= x && mouseX < x + w && mouseY >= py && mouseY < py + POLL_ROW - 2;
            boolean mine = i == p.pollMy;

            g.fill(x, py, x + w, py + POLL_ROW - 2, bg);
            if (results && total > 0) {
                // Bar length is proportional to the share of votes: w 100 with 3 of 8 votes gives
                // round(37.5) = 38 px.
                int fill = (int) Math.round(w * (double) p.pollVotes[i] / total);
                if (fill > 0) {
                    g.fill(x, py, x + fill, py + POLL_ROW - 2,
                            (mine ? RetroUi.ACCENT & 0xFFFFFF | 0x55000000 : RetroUi.GRAY & 0xFFFFFF | 0x40000000));
                }
            }
            g.outline(x, py, w, POLL_ROW - 2, mine ? RetroUi.ACCENT : h ? RetroUi.FG : RetroUi.GRAY);

            String label = (mine ? "✓ " : "") + p.pollOptions.get(i);
            // Each percentage is rounded on its own, e.g. 3 of 8 gives 38%. With no votes yet it
            // shows "0%" instead of dividing by zero.
            String right = results ? total > 0 ? Math.round(100.0 * p.pollVotes[i] / total) + "%" : "0%" : "";
            int rw = font.width(right);
            // The label is clipped to leave room for the percentage on the right.
            g.text(font, FeedUtil.clip(font, label, w - PAD * 2 - rw), x + 4, py + 2,
                    mine ? RetroUi.ACCENT : RetroUi.FG, false);
            if (!right.isEmpty()) {
                g.text(font, right, x + w - 4 - rw, py + 2, RetroUi.GRAY, false);
            }
            py += POLL_ROW;
        }
        // сколько проголосовало и поправка про «пока не проголосуешь»
        String line = Component.translatable("feed.poll.votes", total).getString()
                + (p.solved ? " · " + Component.translatable("feed.poll.closed").getString()
                : results ? "" : " · " + Component.translatable("feed.poll.hint").getString());
        // Drawn at py after the last row, inside the 10 px that `pollHeight` reserves.
        PixelIcon.draw(g, "poll", x, py, RetroUi.GRAY);
        g.text(font, FeedUtil.clip(font, line, w - 10), x + 10, py, RetroUi.GRAY, false);
    }

    // ============ ссылки в тексте ============

    /** Строка текста: упоминания акцентом, хэштеги циановым, координаты зелёным,
     *  нераскрытый спойлер — серой плашкой. */
    public static void drawRich(GuiGraphicsExtractor g, Font font, String line, int x, int y, int base) {
        drawRich(g, font, line, x, y, base, -1, -1);
    }

    /** Рисует строку, подчёркивая тег под курсором. */
    public static void drawRich(GuiGraphicsExtractor g, Font font, String line,
                               int x, int y, int base, int mouseX, int mouseY) {
        drawRich(g, font, line, x, y, base, mouseX, mouseY, false);
    }

    /** То же, но {@code revealed} показывает содержимое спойлера вместо плашки. */
    public static void drawRich(GuiGraphicsExtractor g, Font font, String line,
                               int x, int y, int base, int mouseX, int mouseY, boolean revealed) {
        // The hover row band (y-1 to y+9) matches the height of the spoiler plate.
        boolean row = mouseY >= y - 1 && mouseY < y + 10;
        for (TagText.Seg seg : TagText.segments(line)) {
            // A hidden spoiler paints only a plate of the text's width. No text is drawn, so its
            // content does not show.
            if (seg.kind() == TagText.Kind.SPOILER) {
                int width = font.width(seg.text());
                if (revealed) {
                    // раскрытый спойлер — полупрозрачная плашка под текстом
                    g.fill(x - 1, y - 1, x + width, y + 9, RetroUi.GRAY & 0xFFFFFF | 0x38000000);
                    // Revealed spoiler text is re-split into tag segments, so mentions, hashtags
                    // and coordinates inside it are still coloured.
                    drawTags(g, font, TagText.tagSegments(seg.text()), x, y, base, mouseX, row);
                } else {
                    boolean spoilerHover = row && mouseX >= x - 1 && mouseX < x + width;
                    g.fill(x - 1, y - 1, x + width, y + 9,
                            spoilerHover ? RetroUi.FG : RetroUi.GRAY);
                }
                // Both branches advance by the same width, so the text after a spoiler stays put
                // whether it is revealed or not.
                x += width;
            } else {
                x = drawTags(g, font, List.of(seg), x, y, base, mouseX, row);
            }
        }
    }

    /** Рисует сегменты своим цветом; тег под курсором подчёркивается.
     *  Возвращает x за последним сегментом. */
    private static int drawTags(GuiGraphicsExtractor g, Font font, List<TagText.Seg> segs,
                                int x, int y, int base, int mouseX, boolean row) {
        for (TagText.Seg seg : segs) {
            int color = switch (seg.kind()) {
                case MENTION -> RetroUi.ACCENT;
                case HASHTAG -> RetroUi.CYAN;
                case COORDS -> AccountUi.GREEN;
                default -> base;
            };
            int width = font.width(seg.text());
            g.text(font, seg.text(), x, y, color, false);
            // Only tag segments get the 1 px underline at y+9, and only when the cursor is on this
            // row.
            if (seg.tag() && row && mouseX >= x && mouseX < x + width) {
                g.fill(x, y + 9, x + width - 1, y + 10, color);
            }
            x += width;
        }
        return x;
    }

    /** Ссылка под курсором строки: {@code @ник}, {@code #тег}, {@code ~координаты}
     *  или {@code "!"} для нераскрытого спойлера; null — не ссылка. */
    public static String linkAt(Font font, String line, int x, double mouseX) {
        return linkAt(font, line, x, mouseX, false);
    }

    public static String linkAt(Font font, String line, int x, double mouseX, boolean revealed) {
        // Walks segments with the same widths as `drawRich`, so the x found here matches what was
        // painted.
        for (TagText.Seg seg : TagText.segments(line)) {
            int width = font.width(seg.text());
            if (seg.kind() == TagText.Kind.SPOILER) {
                // The spoiler area includes the plate's 1 px left border.
                if (mouseX >= x - 1 && mouseX < x + width) {
                    // A hidden spoiler reports "!". A revealed one reports a tag inside it, or
                    // null if the cursor is on its plain text.
                    return revealed ? linkIn(font, TagText.tagSegments(seg.text()), x, mouseX) : "!";
                }
                x += width;
                continue;
            }
            String link = linkIn(font, List.of(seg), x, mouseX);
            if (link != null) {
                return link;
            }
            // Plain text under the cursor ends the search, since segments do not overlap.
            if (mouseX >= x && mouseX < x + width) {
                return null; // обычный текст — не ссылка
            }
            x += width;
        }
        return null;
    }

    private static String linkIn(Font font, List<TagText.Seg> segs, int x, double mouseX) {
        for (TagText.Seg seg : segs) {
            int width = font.width(seg.text());
            if (mouseX >= x && mouseX < x + width) {
                return switch (seg.kind()) {
                    case MENTION -> "@" + trimMention(seg.text());
                    case HASHTAG -> "#" + TagText.normalizeHashtag(seg.text());
                    // Drops the first and last character of the segment, then prefixes "~".
                    case COORDS -> "~" + seg.text().substring(1, seg.text().length() - 1);
                    default -> null;
                };
            }
            x += width;
        }
        return null;
    }

    /** Упоминание под координатой (без {@code @}) или null. */
    public static String mentionAt(Font font, String line, int x, double mouseX) {
        String link = linkAt(font, line, x, mouseX);
        // Strips the "@" that `linkIn` added; hashtags and coordinates give null.
        return link != null && link.startsWith("@") ? link.substring(1) : null;
    }

    public static String trimMention(String seg) {
        String name = seg.startsWith("@") ? seg.substring(1) : seg;
        // концовка предложения ("спасибо @name.") в имя не входит
        while (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        // Lower-cased, so mentions compare case-insensitively.
        return name.toLowerCase();
    }

    /** Что под курсором в разложенном посте. value несёт контекст:
     *  REACTION — ключ реакции, POLL — номер варианта, остальное — id/путь. */
    public static Hit hit(Font font, Layout l, int x, int y, double mx, double my) {
        Post p = l.post();

        int nameX = x + PAD + 16 + 5;
        // The same name box as `nameHover` in `draw`, using the same clipped name.
        if (!p.fromDiscord && p.uuid != null
                && my >= y + 6 && my < y + 6 + 16
                && mx >= x + PAD && mx < nameX + font.width(clippedAuthor(font, p, nameX, chipsX(font, l, x)))) {
            return new Hit(Kind.AUTHOR, p.uuid);
        }

        int ty = y + TEXT_TOP;
        if (my >= ty && my < ty + l.lines().size() * LINE) {
            int i = (int) ((my - ty) / LINE);
            // x + PAD is the same left edge `draw` passes to `drawRich`.
            String link = linkAt(font, l.lines().get(i), x + PAD, mx, Spoilers.isOpen(p.id));
            if ("!".equals(link)) {
                return new Hit(Kind.SPOILER, "text");
            }
            if (link != null) {
                // The leading character picks the kind and is then cut off. Mentions arrive
                // already trimmed and lower-cased.
                Kind kind = link.startsWith("#") ? Kind.HASHTAG : link.startsWith("~") ? Kind.COORDS : Kind.MENTION;
                return new Hit(kind, link.substring(1));
            }
        }

        // картинка увеличивается кликом; на картинке под спойлером клик открывает спойлер.
        if (p.imageUrl != null) {
            int iy = imageY(l, y);
            // A covered image yields SPOILER "img", which `reveal` maps to the image key;
            // otherwise the image URL is returned for zooming.
            if (mx >= x + PAD && mx < x + PAD + l.imgW() && my >= iy && my < iy + l.imgH()) {
                return coveredImage(p) ? new Hit(Kind.SPOILER, "img") : new Hit(Kind.IMAGE, p.imageUrl);
            }
        }

        // опрос — голосовать можно, пока он не закрыт
        if (p.hasPoll() && !p.solved) {
            // The +2 matches the start of the first row in `drawPoll`.
            int py = pollY(l, y) + 2;
            for (int i = 0; i < p.pollOptions.size(); i++) {
                if (mx >= x + PAD && mx < x + l.w() - PAD
                        && my >= py && my < py + POLL_ROW - 2) {
                    return new Hit(Kind.POLL, String.valueOf(i));
                }
                py += POLL_ROW;
            }
        }

        int fy = footerY(l, y);
        // Footer hits count only within the chip height.
        if (my >= fy && my < fy + RetroUi.CHIP_H) {
            int fx = x + PAD;
            for (String key : p.postType().reactions()) {
                int rw = RetroUi.reactionChipWidth(font, EmojiIcon.byKey(key),
                        String.valueOf(p.reactionCount(key)));
                if (mx >= fx && mx < fx + rw) {
                    return new Hit(Kind.REACTION, key);
                }
                fx += rw + 4;
            }
            // The same width formula as the comment chip in `draw`.
            int cw = font.width(String.valueOf(p.commentCount)) + 18;
            if (mx >= fx && mx < fx + cw) {
                return new Hit(Kind.COMMENTS, null);
            }
        }

        // Any other spot on the card, including the header's empty areas, yields CARD.
        return new Hit(Kind.CARD, null);
    }
}
