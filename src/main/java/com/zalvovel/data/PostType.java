package com.zalvovel.data;

import java.util.List;
import java.util.function.IntUnaryOperator;

/** The four post types. Accents are ARGB colors. */
public enum PostType {
    RIP ("rip",  "[F]",  0xFFFF5555, "heart", "coffin"),
    HELP("help", "[?]",  0xFFFFFF55, "ring",  "nerd"),
    GG  ("gg",   "[GG]", 0xFF55FF55, "cup",   "clover"),
    TALK("talk", "[~]",  0xFF55FFFF, "fire",  "zzz");

    public final String id;
    public final String prefix;
    private final int baseAccent;
    /** Recolor hook applied to accent colors. */
    public static IntUnaryOperator tint = c -> c;

    /**
     * baseAccent stays untinted; accent() applies the current tint on every read, so swapping tint
     * recolors all types.
     */
    PostType(String id, String prefix, int accent, String reactionA, String reactionB) {
        this.id = id; this.prefix = prefix; this.baseAccent = accent;
        this.reactionA = reactionA; this.reactionB = reactionB;
    }

    /** Final accent color (tint hook applied). */
    public int accent() { return tint.applyAsInt(baseAccent); }

    /** The two reactions of this type. */
    public final String reactionA, reactionB;

    /**
     * Fixed order: reactionA first, then reactionB.
     */
    public List<String> reactions() { return List.of(reactionA, reactionB); }

    /** Compose-sheet title translation key. */
    public String composeTitleKey() { return "feed.screen.compose.title." + id; }

    /**
     * Translation key for this type's empty-feed message, e.g. "feed.screen.feed.empty.help".
     */
    public String emptyKey() { return "feed.screen.feed.empty." + id; }

    /**
     * Matches ids case-insensitively and never returns null: a null or unknown id yields TALK.
     */
    public static PostType byId(String id) {
        if (id != null) for (PostType t : values()) if (t.id.equalsIgnoreCase(id)) return t;
        return TALK;
    }

}
