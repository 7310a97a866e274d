/*
 * Keeps a local set of hidden players in config/feed-hidden.json, mapping each account id to a
 * nick and, optionally, an avatar. Every public method is synchronized and first calls load(),
 * which reads the file at most once per run. Each change then writes the whole map back at once.
 * Insertion order is kept, so all() lists players in the order they were read or hidden.
 */
package com.zalvovel.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Local list of hidden players (config/feed-hidden.json), keyed by account id. */
public final class HiddenPlayers {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, String> HIDDEN = new LinkedHashMap<>(); // accountId -> nick
    private static final Map<String, String> AVATARS = new LinkedHashMap<>(); // accountId -> avatar
    /**
     * Set before reading is attempted, so a missing or unreadable file is not retried and the maps
     * simply start empty.
     */
    private static boolean loaded;

    private HiddenPlayers() {
    }

    public static synchronized boolean isHidden(String accountId) {
        load();
        return accountId != null && HIDDEN.containsKey(accountId);
    }

    public static synchronized void hide(String accountId, String nick, String avatar) {
        load();
        // Null ids and the player's own account, as decided by FeedApiClient.isMine, are ignored
        // without saving.
        if (accountId == null || FeedApiClient.isMine(accountId)) return; // never hide yourself
        HIDDEN.put(accountId, nick == null ? "?" : nick);
        // A null avatar keeps any avatar already stored for that id.
        if (avatar != null) AVATARS.put(accountId, avatar);
        save();
    }

    public static synchronized void unhide(String accountId) {
        load();
        AVATARS.remove(accountId);
        // The file is saved only when the id was actually hidden, so an avatar entry alone is
        // dropped without a write.
        if (HIDDEN.remove(accountId) != null) save();
    }

    public static synchronized Map<String, String> all() {
        load();
        // A copy is returned, so callers can't change the hidden set through it.
        return new LinkedHashMap<>(HIDDEN);
    }

    public static synchronized String avatar(String accountId) {
        load();
        return AVATARS.get(accountId);
    }

    public static synchronized int count() {
        load();
        return HIDDEN.size();
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("feed-hidden.json");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        // Any failure is swallowed, which keeps whatever entries had been read before the error.
        try {
            Path p = file();
            if (Files.isRegularFile(p)) {
                JsonObject o = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
                if (o != null && o.has("players") && o.get("players").isJsonObject()) {
                    for (var e : o.getAsJsonObject("players").entrySet()) {
                        if (e.getValue().isJsonObject()) {
                            JsonObject v = e.getValue().getAsJsonObject();
                            HIDDEN.put(e.getKey(), FeedUtil.jstr(v, "nick") != null ? FeedUtil.jstr(v, "nick") : "?");
                            if (FeedUtil.jstr(v, "avatar") != null) AVATARS.put(e.getKey(), FeedUtil.jstr(v, "avatar"));
                        } else if (e.getValue().isJsonPrimitive()) {
                            HIDDEN.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            JsonObject players = new JsonObject();
            HIDDEN.forEach((id, nick) -> {
                JsonObject v = new JsonObject();
                v.addProperty("nick", nick);
                if (AVATARS.containsKey(id)) v.addProperty("avatar", AVATARS.get(id));
                players.add(id, v);
            });
            o.add("players", players);
            Path p = file();
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
