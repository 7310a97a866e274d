package com.zalvovel.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Теги в тексте постов/сообщений — на лету, без разметки автором.
 * <ul>
 *   <li>{@code #слово} — хэштег;</li>
 *   <li>{@code @ник} — упоминание;</li>
 *   <li>{@code [x y z]} / {@code [x y z nether]} — координаты;</li>
 *   <li>{@code ||текст||} — спойлер.</li>
 * </ul>
 */
public final class TagText {

    public enum Kind {TEXT, MENTION, HASHTAG, COORDS, SPOILER}

    /** Кусок строки: либо обычный текст, либо тег. */
    public record Seg(String text, Kind kind) {
        public boolean tag() {
            return kind != Kind.TEXT;
        }
    }

    /**
     * {@code @ник} (латиница, цифры, «_» и «.»), {@code #хэштег} отдельным словом и
     * {@code [x y z]} — координаты, по желанию с измерением ({@code nether}/{@code end}).
     */
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "@[A-Za-z0-9_.]{2,32}"
                    // хэштег — только отдельным словом: не после буквы, цифры, «_», «&», «#» или «/»
                    // и не продолжается буквой/цифрой
                    + "|(?<![\\p{L}\\p{N}_&#/])#[\\p{L}\\p{N}_]{2,32}(?![\\p{L}\\p{N}_])"
                    + "|\\[-?\\d{1,8} -?\\d{1,4} -?\\d{1,8}(?: (?:nether|end))?]",
            Pattern.UNICODE_CHARACTER_CLASS);

    /** Маркер спойлера. */
    private static final String MARK = "||";

    /** Спойлер: {@code ||текст||}. */
    private static final Pattern SPOILER = Pattern.compile("\\|\\|(.+?)\\|\\|");

    private TagText() {
    }

    /**
     * Разбивает строку на куски: сначала спойлеры, затем теги в остальном тексте.
     * Внутри спойлера теги не ищутся.
     */
    public static List<Seg> segments(String line) {
        // Fast path: without "||" there can be no spoiler.
        if (!line.contains(MARK)) return tagSegments(line);
        List<Seg> out = new ArrayList<>();
        Matcher m = SPOILER.matcher(line);
        int last = 0;
        while (m.find()) {
            // Only text between spoilers is searched for tags. Spoiler content becomes one SPOILER
            // segment as is.
            if (m.start() > last) out.addAll(tagSegments(line.substring(last, m.start())));
            out.add(new Seg(m.group(1), Kind.SPOILER));
            last = m.end();
        }
        // The tail is parsed for tags, including an unpaired "||". For "a ||b|| c ||d" the
        // segments are TEXT "a ", SPOILER "b", then the tags of " c ||d".
        if (last < line.length()) out.addAll(tagSegments(line.substring(last)));
        return out;
    }

    /** Заменяет каждый спойлер на «▒▒▒». */
    public static String hideSpoilers(String text) {
        // Null is returned unchanged.
        return text == null || !text.contains(MARK) ? text : SPOILER.matcher(text).replaceAll("▒▒▒");
    }

    /** Есть ли в тексте спойлер (в том числе разорванный переводом строки). */
    public static boolean hasSpoiler(String text) {
        // Newlines are replaced first, because "." in SPOILER does not match a line break, so a
        // spoiler split across lines would not be found.
        return text != null && text.contains(MARK) && SPOILER.matcher(text.replace('\n', ' ')).find();
    }

    /**
     * Спойлер, разорванный переносом строки, закрывается в конце строки и снова
     * открывается в начале следующей.
     */
    public static List<String> closeSpoilers(List<String> lines) {
        boolean any = false;
        for (String l : lines) {
            if (l.contains(MARK)) {
                any = true;
                break;
            }
        }
        // Without any marker the same list instance is returned, not a copy.
        if (!any) return lines;

        List<String> out = new ArrayList<>(lines.size());
        boolean open = false;
        for (String l : lines) {
            // If the previous line left a spoiler open, this line reopens it.
            String s = (open ? MARK : "") + l;
            int marks = 0;
            // Markers are counted without overlap (step 2), so "|||" counts as one.
            for (int i = s.indexOf(MARK); i >= 0; i = s.indexOf(MARK, i + 2)) marks++;
            open = marks % 2 == 1;
            // An odd count means the spoiler is still open, so it is closed at the end of the
            // line. ["a ||b", "c|| d"] becomes ["a ||b||", "||c|| d"].
            out.add(open ? s + MARK : s);
        }
        return out;
    }

    public static List<Seg> tagSegments(String line) {
        List<Seg> out = new ArrayList<>();
        Matcher m = TAG_PATTERN.matcher(line);
        int last = 0;
        while (m.find()) {
            String g = m.group();
            // The first character picks the kind; anything that is neither "@" nor "[" is a
            // hashtag match.
            Kind kind = g.startsWith("@") ? Kind.MENTION : g.startsWith("[") ? Kind.COORDS : Kind.HASHTAG;
            // Хэштег без единой буквы (например, «#2026») остаётся обычным текстом
            if (kind == Kind.HASHTAG && normalizeHashtag(g) == null) continue;
            // A skipped hashtag does not advance last, so it ends up inside the next TEXT segment.
            if (m.start() > last) out.add(new Seg(line.substring(last, m.start()), Kind.TEXT));
            out.add(new Seg(g, kind));
            last = m.end();
        }
        if (last < line.length()) out.add(new Seg(line.substring(last), Kind.TEXT));
        return out;
    }

    /** {@code [100 64 -200]} или {@code [100 64 -200 nether]} — ровно то, что распознаёт и рендер. */
    public static String coords(int x, int y, int z, String dimension) {
        // Only these two dimension ids get a suffix, matching the words TAG_PATTERN accepts. Any
        // other dimension gives plain "[x y z]".
        String d = "minecraft:the_nether".equals(dimension) ? " nether"
                : "minecraft:the_end".equals(dimension) ? " end" : "";
        return "[" + x + " " + y + " " + z + d + "]";
    }

    /**
     * Нормализует хэштег: без «#», в нижнем регистре, «ё» → «е». Допустимы 2–32
     * символа из букв, цифр и «_», хотя бы одна буква; иначе {@code null}.
     */
    public static String normalizeHashtag(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.startsWith("#")) t = t.substring(1);
        // Lowercasing happens before the ё replacement, so "Ё" is covered as well.
        t = t.toLowerCase(Locale.ROOT).replace('ё', 'е');
        // Length is measured after "#" has been removed.
        if (t.length() < 2 || t.length() > 32) return null;
        boolean letter = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isLetter(c)) letter = true;
            else if (!Character.isDigit(c) && c != '_') return null;
        }
        return letter ? t : null; // хотя бы одна буква
    }
}
