package com.zalvovel.client.screen;

import com.zalvovel.client.FeedConfig;
import com.zalvovel.data.PostType;

/**
 * Темы оформления — пять готовых палитр, переключаются на лету.
 * Применение переписывает статические цвета {@link RetroUi}, а также
 * {@code AccountUi.GREEN} и оттенки {@link PostType}.
 */
public enum Theme {
    /** Тёмная (по умолчанию). */
    DARK("dark", 0xFF000000, 0xFFD6D6D6, 0xFF8A8A8A, 0xFF1C1C1C, 0xFFFFFF55, 0xFF2E2E2E, 0xFFFF5555, 0xFFFFFFFF, false),
    /** Светлая, «бумажная». */
    LIGHT("light", 0xFFFAF8F2, 0xFF1E1E1E, 0xFF6B665B, 0xFFEFEADF, 0xFF8F5F00, 0xFFC7C0B0, 0xFFC62828, 0xFF000000, true),
    /** Незер. */
    NETHER("nether", 0xFF1A0707, 0xFFF0D6C8, 0xFFA07060, 0xFF2E0E0E, 0xFFFF8A1F, 0xFF3D1212, 0xFFFF4040, 0xFFFFFFFF, false),
    /** Энд. */
    END("end", 0xFF0B0A14, 0xFFE8E4C9, 0xFF8C86A8, 0xFF1A1730, 0xFFC77DFF, 0xFF26213F, 0xFFFF5577, 0xFFFFFFFF, false),
    /** Терминал: зелёное на чёрном. */
    TERMINAL("terminal", 0xFF000A00, 0xFF7CFF7C, 0xFF3F9F3F, 0xFF0F240F, 0xFFC8FF3C, 0xFF143014, 0xFFFF6040, 0xFFCCFFCC, false);

    public final String id;
    /** Цвета экрана. */
    public final int bg;
    public final int fg;
    public final int gray;
    public final int hover;
    public final int accent;
    public final int shadow;
    public final int error;
    public final int strong;
    /** Светлая тема: цвета из кода затемняются ({@link #tint}). */
    public final boolean light;
    /** Фон страницы: у светлой темы свой, у тёмных совпадает с {@link #bg}. */
    public final int page;

    Theme(String id, int bg, int fg, int gray, int hover, int accent, int shadow,
          int error, int strong, boolean light) {
        this.id = id;
        this.bg = bg;
        this.fg = fg;
        this.gray = gray;
        this.hover = hover;
        this.accent = accent;
        this.shadow = shadow;
        this.error = error;
        this.strong = strong;
        this.light = light;
        // Light themes use a fixed page color. For dark themes page equals bg.
        this.page = light ? 0xFFE9E4D8 : bg;
    }

    /** Ключ локализованного названия темы. */
    public String nameKey() {
        return "feed.theme." + id;
    }

    private static Theme current = DARK;
    private static String appliedId;

    public static Theme current() {
        return current;
    }

    public static Theme byId(String id) {
        // An unknown or null id falls back to DARK.
        for (Theme t : values()) if (t.id.equalsIgnoreCase(id)) return t;
        return DARK;
    }

    /**
     * На светлой теме затемняет цвет до 55 % яркости, чтобы он читался на светлом
     * фоне; на тёмных возвращает цвет без изменений.
     */
    public int tint(int color) {
        if (!light) return color;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Alpha is forced opaque. For example, 0xFF55FF55 gives r=85*55/100=46 and
        // g=255*55/100=140, so 0xFF2E8C2E.
        return 0xFF000000 | (r * 55 / 100) << 16 | (g * 55 / 100) << 8 | (b * 55 / 100);
    }

    /** Подхватить тему из {@link FeedConfig}, если она сменилась. */
    public static void sync() {
        String id = FeedConfig.theme();
        // appliedId starts as null, so the first sync always applies a theme. FeedConfig.theme()
        // must not return null here.
        if (!id.equals(appliedId)) {
            apply(byId(id));
            appliedId = id;
        }
    }

    /** Сменить тему из UI (сохраняет в конфиг). */
    public static void choose(Theme t) {
        FeedConfig.setTheme(t.id);
        apply(t);
        // Recording the id stops the next sync() from applying the same theme again.
        appliedId = t.id;
    }

    private static void apply(Theme t) {
        current = t;
        RetroUi.BG = t.bg;
        RetroUi.FG = t.fg;
        RetroUi.GRAY = t.gray;
        RetroUi.HOVER_BG = t.hover;
        RetroUi.ACCENT = t.accent;
        RetroUi.SHADOW = t.shadow;
        RetroUi.ERROR = t.error;
        RetroUi.STRONG = t.strong;
        RetroUi.PAGE = t.page;
        // Затемнение: на светлой теме — полупрозрачный цвет страницы, иначе полупрозрачный чёрный.
        RetroUi.DIM = t.light ? 0xC0000000 | (t.page & 0xFFFFFF) : 0xC8000000;
        // Цвета из кода — через tint темы.
        AccountUi.GREEN = t.tint(0xFF55FF55);
        // Base colors are always tinted from fixed constants, so switching themes does not darken
        // an already darkened value.
        RetroUi.CYAN = t.tint(0xFF55FFFF);
        // A method reference to this theme: PostType colors follow the theme applied most
        // recently.
        PostType.tint = t::tint;
    }
}
