package com.zalvovel.client;

import com.zalvovel.Feed;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Avatars are downloaded in the background; until a texture is ready, lookups return null
 * and the texture shows up once loaded.
 */
public final class AvatarCache {
    private AvatarCache() {}

    /** Size of a head icon. Also what mc-heads is asked for. */
    public static final int HEAD_SIZE = 16;
    /** Size of a body render. */
    public static final int BODY_W = 20, BODY_H = 48;

    /**
     * After a failed load, lookups for that key return null for 60 seconds instead of retrying.
     */
    private static final long FAIL_BACKOFF_MS = 60_000;
    /** Maximum number of registered avatar textures; evicted ones are released on the main thread. */
    private static final int LRU_CAP = 64;

    /** What to fetch: a small cropped {@code head}, or the model {@code body}. */
    public enum Kind { HEAD, BODY }

    /** The raw texture and location together, so eviction can close the image itself. */
    private record Entry(net.minecraft.resources.Identifier location, DynamicTexture texture) {}

    /**
     * The true flag makes this access-ordered, so get counts as use and the least recently used
     * entry is evicted once size passes 64. The map is not thread-safe, so every access holds its
     * lock.
     */
    private static final Map<String, Entry> READY = new LinkedHashMap<>(LRU_CAP, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            if (size() <= LRU_CAP) return false;
            Entry e = eldest.getValue();
            // The texture is released and closed later on the main thread, after the entry has
            // already left the map.
            Minecraft.getInstance().execute(() -> {
                Minecraft.getInstance().getTextureManager().release(e.location());
                e.texture().close();
            });
            return true;
        }
    };
    private static final Map<String, Long> FAILED = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    private static String url(String key, Kind kind) {
        if (key.startsWith("discord:")) {
            // key is "discord:<user>/<a_hash|hash>"
            String[] p = key.substring(8).split("/", 2);
            // Refuse anything that isn't a Discord id or an avatar hash.
            return (p.length == 2 && p[0].matches("\\d{5,25}") && p[1].matches("(a_)?[0-9a-f]{32}"))
                    ? "https://cdn.discordapp.com/avatars/" + p[0] + "/" + p[1] + ".png?size=64"
                    : null;
        }
        // "skin:" is 5 characters. Names and 36-character dashed UUIDs both fit the 3 to 36
        // character check.
        String id = key.startsWith("skin:") ? key.substring(5) : key;
        if (!id.matches("[A-Za-z0-9_-]{3,36}")) return null;
        return kind == Kind.BODY
                ? "https://mc-heads.net/body/" + id + "/" + BODY_W
                : "https://mc-heads.net/avatar/" + id + "/" + HEAD_SIZE;
    }

    /** Whether {@code key} has a model texture to show. Discord only has an avatar. */
    public static boolean hasBody(String key) {
        return key != null && !key.startsWith("discord:");
    }

    public static net.minecraft.resources.Identifier get(String avatarKey) {
        return get(avatarKey, Kind.HEAD);
    }

    /** Fetch the {@code kind} of avatar for {@code avatarKey}. Null until it's loaded; keys
     *  without a body always fall back to a head. */
    public static net.minecraft.resources.Identifier get(String avatarKey, Kind kind) {
        if (avatarKey == null || avatarKey.isEmpty()) return null;
        if (!hasBody(avatarKey)) kind = Kind.HEAD;
        // Head and body of one user are cached under separate keys, and the key is lowercased so
        // case variants share an entry, e.g. "BODY:steve".
        String key = kind.name() + ":" + avatarKey.toLowerCase();
        synchronized (READY) {
            Entry entry = READY.get(key);
            if (entry != null) return entry.location();
        }
        Long failedAt = FAILED.get(key);
        if (failedAt != null && System.currentTimeMillis() - failedAt < FAIL_BACKOFF_MS) return null;
        // add returns false while a load for this key is in flight, so each key is downloaded at
        // most once at a time.
        if (LOADING.add(key)) {
            Kind k = kind;
            CompletableFuture.runAsync(() -> load(avatarKey, k, key));
        }
        return null;
    }

    private static void load(String avatarKey, Kind kind, String key) {
        try {
            String url = url(avatarKey, kind);
            if (url == null) { markFailed(key); return; }
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(4)).GET().build();
            var res = FeedHttp.CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (res.statusCode() != 200) { markFailed(key); return; }

            // Decoding happens on the background thread. Only registration is moved to the main
            // thread.
            NativeImage img = NativeImage.read(new ByteArrayInputStream(res.body()));
            // Texture registration must happen on the main thread.
            Minecraft.getInstance().execute(() -> {
                DynamicTexture tex = new DynamicTexture(() -> "MineFeed", img);
                var rl = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                        "feed", "avatar/" + kind.name().toLowerCase() + "/"
                        + avatarKey.toLowerCase().replace("-", "").replaceAll("[^a-z0-9/._]", "_"));
                Minecraft.getInstance().getTextureManager().register(rl, tex);
                synchronized (READY) { READY.put(key, new Entry(rl, tex)); }
                // Success clears any earlier failure and the loading flag.
                FAILED.remove(key);
                LOADING.remove(key);
            });
        } catch (Exception e) {
            Feed.LOG.debug("avatar load failed for {}", key, e);
            markFailed(key);
        }
    }

    /**
     * Clearing LOADING lets a later get retry once the backoff has passed.
     */
    private static void markFailed(String key) {
        FAILED.put(key, System.currentTimeMillis());
        LOADING.remove(key);
    }
}
