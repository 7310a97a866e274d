package com.zalvovel.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Mirrors the backend post object. */
public class Post {
    public String id, author, uuid;

    public String authorTag;
    public boolean fromDiscord;
    public String avatar, text, type, createdAt;
    public int commentCount;
    /**
     * Initialized empty so reactionCount works on a freshly constructed Post.
     */
    public Map<String, Integer> reactions = new HashMap<>();
    public String myReaction; // the caller's reaction, if any
    public List<String> tags;
    public boolean solved;
    public String space;
    public String imageUrl;
    public int imageW, imageH;
    public boolean edited;
    public boolean pinned;
    public boolean nsfw;
    public boolean imageSpoiler;
    public List<String> pollOptions;
    public int[] pollVotes;          // per-option vote counts, parallel to pollOptions
    public int pollMy = -1;          // caller's voted option index (-1 = not voted)

    /**
     * A poll exists only with at least one option; pollVotes is not checked here.
     */
    public boolean hasPoll() { return pollOptions != null && !pollOptions.isEmpty(); }

    /**
     * Sum of all option votes, or 0 when no counts arrived. For example, votes {3, 0, 5} give 8.
     */
    public int pollTotal() {
        if (pollVotes == null) return 0;
        int t = 0; for (int v : pollVotes) t += v; return t;
    }

    /**
     * Null or unknown type strings fall back to TALK through byId.
     */
    public PostType postType() { return PostType.byId(type); }

    /**
     * Reactions absent from the map count as 0.
     */
    public int reactionCount(String key) { return reactions.getOrDefault(key, 0); }

    /** Did the caller add this reaction? */
    public boolean mine(String key) { return key != null && key.equals(myReaction); }

    /** Display prefix: "[✓]" for solved posts, else the type's. */
    public String displayPrefix() { return solved ? "[✓]" : postType().prefix; }

    /** Prefix color: green when solved, else the type accent (tinted). */
    public int prefixColor() { return solved ? PostType.tint.applyAsInt(0xFF55FF55) : postType().accent(); }
}
