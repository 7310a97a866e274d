package com.zalvovel.client;

import com.zalvovel.Feed;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Downloads post images and turns them into dynamic textures.
 *
 * Decoding and resampling happen on our side, via ImageIO.
 *
 * Two pipelines share one loader and one LRU:
 *  - {@link #get} — remote images for the feed and the post page (cap {@code FEED_SIDE}).
 *  - {@link #thumb} — a local preview for the composer (cap {@code THUMB_SIDE}).
 *
 * <p>Textures live in an LRU: past {@code LRU_CAP} the oldest is released, otherwise a long
 * session would pile textures up in the TextureManager. A failure is remembered for
 * {@code FAIL_BACKOFF_MS}, so a bad image is not reloaded on every frame.
 */
public final class PostImages {
    /** Client-side size limit for the encoded upload JPEG. */
    public static final int MAX_UPLOAD_BYTES = 1_400_000;

    /**
     * Both caps bound the longer side. Images are only ever shrunk, never enlarged, because the
     * scale factor in scaled() is clamped to 1.
     */
    private static final int FEED_SIDE = 1024;
    private static final int THUMB_SIDE = 256;
    /**
     * This limit is checked only after the whole body has been read into memory.
     */
    private static final int MAX_DOWNLOAD = 10_000_000;
    private static final long FAIL_BACKOFF_MS = 120_000;
    private static final int LRU_CAP = 24;

    public record Tex(Identifier location, int w, int h) {}

    /** A byte source that may throw checked exceptions inside a lambda. */
    private interface Bytes {
        byte[] read() throws Exception;
    }

    /**
     * Each registered texture gets a new path from this counter. A key that is loaded again after
     * eviction or failure therefore never reuses an old Identifier.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Access-ordered LRU; accessed from different threads. */
    private static final Map<String, Tex> READY =
        new LinkedHashMap<String, Tex>(32, 0.75f, true) {
            // This runs inside put(), which is only called under synchronized (READY). The entry
            // leaves the map at once, but the texture is released later on the client thread.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Tex> eldest) {
                // Eviction starts only once the map exceeds LRU_CAP, so it holds at most 24
                // textures.
                if (size() <= LRU_CAP) return false;
                Identifier rl = eldest.getValue().location();
                Minecraft.getInstance().execute(() ->
                    Minecraft.getInstance().getTextureManager().release(rl));
                return true;
            }
        };
    private static final Map<String, Long> FAILED = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    static {
        // A cache on disk is meaningless for us and would just eat space.
        ImageIO.setUseCache(false);
    }

    private PostImages() {}

    /** Only Discord CDN URLs are fetched. */
    public static boolean allowed(String url) {
        return url != null
            && (url.startsWith("https://cdn.discordapp.com/")
             || url.startsWith("https://media.discordapp.net/"));
    }

    /** Cached by the URL without its query string. */
    public static Tex get(String url) {
        // Disallowed URLs return null without being recorded as failed or loading, so failed()
        // does not report them.
        if (!allowed(url)) return null;
        // The key drops the query string, so the same path with different query parameters shares
        // one texture. The download still uses the full URL.
        return lookup("url:" + keyOf(url), () -> download(url), FEED_SIDE);
    }

    public static boolean failed(String url) {
        if (url == null) return true;
        // Keys starting with "file:" are used as is. Anything else is normalized the same way
        // get() builds its key.
        Long at = FAILED.get(url.startsWith("file:") ? url : "url:" + keyOf(url));
        return at != null && System.currentTimeMillis() - at < FAIL_BACKOFF_MS;
    }

    /** Composer preview from a local file, small side. */
    public static Tex thumb(Path file) {
        // The absolute path is used so that one file reached through different relative paths maps
        // to one entry.
        return lookup("file:" + file.toAbsolutePath(),
            () -> Files.readAllBytes(file), THUMB_SIDE);
    }

    public static boolean thumbFailed(Path file) {
        return failed("file:" + file.toAbsolutePath());
    }

    private static String keyOf(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    /**
     * This returns null while the image is loading or in backoff. Callers are expected to ask
     * again, for example on the next frame.
     */
    private static Tex lookup(String key, Bytes source, int side) {
        synchronized (READY) {   // get() is called from all over the UI code
            Tex t = READY.get(key);
            if (t != null) return t;
        }
        // FAILED and LOADING are concurrent collections, so they are read outside the lock.
        Long at = FAILED.get(key);
        if (at != null && System.currentTimeMillis() - at < FAIL_BACKOFF_MS) return null;
        // add() is the gate: only the first caller for a key schedules a load. The key stays in
        // LOADING until the load succeeds or fails.
        if (LOADING.add(key)) CompletableFuture.runAsync(() -> load(key, source, side));
        return null;
    }

    private static byte[] download(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<byte[]> res = FeedHttp.CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 fails. An oversized 200 response also fails, and its message
        // still shows "HTTP 200".
        if (res.statusCode() != 200 || res.body().length > MAX_DOWNLOAD)
            throw new IOException("HTTP " + res.statusCode());
        return res.body();
    }

    private static void load(String key, Bytes source, int side) {
        try {
            // ImageIO.read returns null when no installed reader recognizes the bytes.
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(source.read()));
            if (src == null) throw new IOException("unsupported format");

            // The image is scaled off the client thread. Only texture registration runs on it.
            int[] px = scaled(src, side);   // w,h in the last two slots
            int w = px[px.length - 2], h = px[px.length - 1];
            NativeImage img = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int argb = px[y * w + x];
                    // NativeImage is ABGR: swap R and B, keep A and G
                    int abgr = (argb & 0xFF00FF00)
                        | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                    img.setPixelABGR(x, y, abgr);
                }

            // Registration and the cache insert happen on the client thread. The key stays in
            // LOADING until then, so no second load is queued in between.
            Minecraft.getInstance().execute(() -> {
                DynamicTexture tex = new DynamicTexture(() -> "MineFeed", img);
                Identifier rl = Identifier.fromNamespaceAndPath("feed",
                    "post_image/" + SEQ.incrementAndGet());
                Minecraft.getInstance().getTextureManager().register(rl, tex);
                synchronized (READY) {
                    READY.put(key, new Tex(rl, w, h));
                }
                FAILED.remove(key);
                LOADING.remove(key);
            });
        } catch (Throwable e) {
            Feed.LOG.debug("image load failed for {}", key, e);
            // A failure blocks reloads for FAIL_BACKOFF_MS. A later success clears the mark.
            FAILED.put(key, System.currentTimeMillis());
            LOADING.remove(key);
        }
    }

    /** {@code [argb..., w, h]} — averaging resample, no native deps. */
    private static int[] scaled(BufferedImage src, int side) {
        int sw = src.getWidth(), sh = src.getHeight();
        int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw);

        // For a 4000x3000 image with side 1024, k = 0.256, which gives 1024x768.
        double k = Math.min(1.0, side / (double) Math.max(sw, sh));
        int w = Math.max(1, (int) Math.round(sw * k));
        int h = Math.max(1, (int) Math.round(sh * k));
        // Two extra slots carry w and h after the w*h pixels.
        int[] out = new int[w * h + 2];
        for (int y = 0; y < h; y++) {
            // Output row y averages source rows [y0, y1). For sh=3000 and h=768, row 0 covers rows
            // 0..2. The max() guarantees at least one row.
            int y0 = y * sh / h, y1 = Math.max(y0 + 1, (y + 1) * sh / h);
            for (int x = 0; x < w; x++) {
                int x0 = x * sw / w, x1 = Math.max(x0 + 1, (x + 1) * sw / w);
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                // n is at least 1, so the divisions below never divide by zero.
                for (int yy = y0; yy < y1; yy++)
                    for (int xx = x0; xx < x1; xx++, n++) {
                        int c = in[yy * sw + xx];
                        // The unsigned shift keeps alpha from being sign-extended.
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                    }
                // The averages truncate toward zero.
                out[y * w + x] = (int) (a / n) << 24 | (int) (r / n) << 16
                    | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        out[w * h] = w;
        out[w * h + 1] = h;
        return out;
    }

    // --- upload --------------------------------------------------------------

    /**
     * Shrink a picked file to a JPEG suitable for upload and return it base64-encoded.
     * Progressively smaller sizes until it fits {@link #MAX_UPLOAD_BYTES}.
     *
     * <p>Everything is re-encoded, which also drops EXIF and other metadata.
     */
    public static String encodeForUpload(Path file) throws IOException {
        BufferedImage src = ImageIO.read(file.toFile());
        if (src == null) throw new IOException("unsupported format");

        // {max side, quality}
        int[][] tries = {{1600, 85}, {1280, 80}, {1024, 75}, {800, 70}};
        for (int[] t : tries) {
            int[] px = scaled(src, t[0]);
            int w = px[px.length - 2], h = px[px.length - 1];
            // setRGB into an RGB image discards alpha. Transparent pixels keep whatever colour
            // they carry.
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); // JPEG has no alpha
            // Only w*h entries are read, so the two trailing size slots are ignored.
            rgb.setRGB(0, 0, w, h, px, 0, w);

            // A quality of 85 becomes 0.85f.
            byte[] jpg = jpeg(rgb, t[1] / 100f);
            if (jpg.length <= MAX_UPLOAD_BYTES)
                return Base64.getEncoder().encodeToString(jpg);
        }
        throw new IOException("too large");
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        // The first JPEG writer ImageIO lists is used.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        var bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam p = writer.getDefaultWriteParam();
            // Explicit mode, so the quality below is applied.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            // The writer is disposed even when write() throws.
            writer.dispose();
        }
        // This read comes after try-with-resources has closed the stream, which flushes its cached
        // bytes into the buffer.
        return bytes.toByteArray();
    }
}
