// Stand-in of the feed's backend: the HTTPS server (API, CDN and skin hosts, the Discord consent
// page), its console and its public start/stop API for tests.
package feedstub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in: {@code /v2/...} for the API host, {@code /attachments/...} and
 * {@code /avatars/...} for the Discord CDN names, {@code /avatar/ID/SIZE} for mc-heads.net, and
 * {@code /discord/authorize} as the Discord consent page. All those names resolve here
 * ({@code stubs/hosts}), so the server routes by path.
 */
public final class FeedServer {
    public static final String DEFAULT_VERSION = "1.0.0";
    private static final char[] KEY_PASSWORD = "feedstub".toCharArray();

    private final HttpsServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;
    private volatile boolean log;

    private FeedServer(HttpsServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.api = new Api(store);
    }

    /** Starts the server on {@code port} of the loopback address; null versions mean 1.0.0. */
    public static FeedServer start(int port, String minClient, String latestClient) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = FeedServer.class.getResourceAsStream("server.p12")) {
                if (in == null) throw new IOException("server.p12 is not on the class path");
                ks.load(in, KEY_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEY_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "feed-server");
                t.setDaemon(true);
                return t;
            });
            FeedServer server = new FeedServer(http, pool, new Store(
                minClient == null ? DEFAULT_VERSION : minClient, latestClient == null ? DEFAULT_VERSION : latestClient));
            http.createContext("/", server::exchange);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** What the server holds; its collections are read-only views. */
    public Store store() { return store; }

    /** Runs one console command and gives its answer. */
    public String console(String line) {
        String[] w = line.trim().split("\\s+", 3);
        synchronized (store) {
            switch (w[0]) {
                case "mod" -> {
                    Store.Account a = w.length < 2 ? null : store.account(w[1]);
                    if (a == null) return "no such account";
                    a.moderator = true;
                    return "@" + a.tag + " is a server moderator";
                }
                case "approve" -> { return w.length < 2 ? "usage: approve APPLICATION" : api.approve(w[1]); }
                case "reject" -> { return w.length < 2 ? "usage: reject APPLICATION REASON" : api.reject(w[1], w.length > 2 ? w[2] : ""); }
                case "applications" -> {
                    StringBuilder sb = new StringBuilder();
                    for (Store.Application a : store.applications.values()) {
                        if (!"pending".equals(a.status)) continue;
                        Store.Account by = store.accounts.get(a.accountId);
                        sb.append(a.id).append(" \"").append(a.name).append("\" by @")
                            .append(by == null ? "?" : by.tag).append('\n');
                    }
                    return sb.length() == 0 ? "no pending applications" : sb.toString().trim();
                }
                case "forum" -> {
                    Store.Community c = w.length < 3 ? null : store.communities.get(w[1]);
                    if (c == null) return "usage: forum COMMUNITY URL";
                    c.discordUrl = w[2];
                    return "community " + c.id + " forum " + c.discordUrl;
                }
                case "" -> { return ""; }
                default -> { return "commands: mod TAG | approve APPLICATION | reject APPLICATION REASON | applications | forum COMMUNITY URL"; }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        String min = null, latest = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--min-client" -> min = args[i + 1];
                case "--latest-client" -> latest = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        FeedServer server = start(port, min, latest);
        server.log = true;
        System.out.println("feed backend stand-in on https://localhost:" + server.port() + " (min client "
            + server.store.minClient + ", latest " + server.store.latestClient + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String answer = server.console(line);
            if (!answer.isEmpty()) System.out.println(answer);
        }
        Thread.currentThread().join();
    }

    // =============================================================================== HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            int v2 = path.indexOf("/v2/");
            if (v2 > 0) path = path.substring(v2);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            int status;
            if (path.startsWith("/v2/")) status = api(ex, path, query);
            else if (path.startsWith("/attachments/")) status = file(ex, path);
            else if (path.startsWith("/avatar/")) status = head(ex, path);
            else if (path.startsWith("/avatars/")) status = discordAvatar(ex, path, query);
            else if (path.equals("/discord/authorize")) status = authorize(ex, query);
            else if (path.equals("/download") || path.equals("/discord"))
                status = send(ex, 200, "text/plain", ("feed backend stand-in: " + path).getBytes(StandardCharsets.UTF_8));
            else status = send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private int api(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        JsonObject out;
        int status = 200;
        try {
            String[] raw = path.substring(4).split("/", -1);
            String[] seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) seg[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
            byte[] bytes = ex.getRequestBody().readAllBytes();
            JsonObject body = new JsonObject();
            if (bytes.length > 0) {
                JsonElement e;
                try {
                    e = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                } catch (RuntimeException bad) {
                    e = null;
                }
                if (e == null || !e.isJsonObject()) throw new Api.Fail(400, "bad_request", "The body is not a JSON object.");
                body = e.getAsJsonObject();
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Api.Req req = new Api.Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), seg, query, body, key, host(ex));
            synchronized (store) {
                out = api.handle(req);
            }
        } catch (Api.Fail f) {
            status = f.status;
            out = Api.obj("error", f.getMessage(), "code", f.code);
            for (var e : f.extra.entrySet()) out.add(e.getKey(), e.getValue());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = Api.obj("error", "Server error: " + e, "code", "server_error");
        }
        return send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null || h.isBlank() ? "feed-dev.example" : h.trim();
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        return status;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // =============================================================================== other hosts

    /** An uploaded image, at the address handed out in its post. */
    private int file(HttpExchange ex, String path) throws IOException {
        Store.Blob b = store.files.get(path);
        if (b == null) return send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        return send(ex, 200, b.type(), b.data());
    }

    /** mc-heads.net/avatar/ID/SIZE: a head drawn from the id. */
    private int head(HttpExchange ex, String path) throws IOException {
        // Unlike mc-heads.net, which renders the player's real skin, this draws an 8×8 face whose
        // colours come from a SHA-256 hash of the lowercased id. Ids that are not 1 to 36 letters,
        // digits, underscores or hyphens get a 404. The size is clamped to 8..512, so a request
        // for 1000 gives a 512-pixel image.
        String[] p = path.split("/");
        String id = p.length > 2 ? p[2] : "";
        int size = p.length > 3 ? Api.intQ(p[3].replace(".png", ""), 64) : 64;
        if (!id.matches("[A-Za-z0-9_-]{1,36}")) return send(ex, 404, "text/plain", "bad id".getBytes(StandardCharsets.UTF_8));
        return send(ex, 200, "image/png", headPng(id, Math.max(8, Math.min(512, size))));
    }

    /** cdn.discordapp.com/avatars/USER/HASH.png: the avatar of a linked Discord account. */
    private int discordAvatar(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        // Unlike Discord's CDN, which serves the image the user uploaded, this answers only for an
        // account linked in this store whose stored hash matches the path. It serves a symmetric
        // 5×5 pattern drawn from that hash. The size query is clamped to 16..512 and defaults to
        // 128.
        String[] p = path.split("/");
        String user = p.length > 2 ? p[2] : "", hash = p.length > 3 ? p[3].replaceAll("\\.(png|jpg|webp|gif)$", "") : "";
        boolean known;
        synchronized (store) {
            Store.Account a = store.byDiscord(user);
            known = a != null && hash.equals(a.discordHash);
        }
        if (!known) return send(ex, 404, "text/plain", "no such avatar".getBytes(StandardCharsets.UTF_8));
        int size = Math.max(16, Math.min(512, Api.intQ(query.get("size"), 128)));
        return send(ex, 200, "image/png", identiconPng(hash, size));
    }

    private int authorize(HttpExchange ex, Map<String, String> query) throws IOException {
        // Unlike Discord's consent page, which asks the user to sign in to Discord, this form
        // takes whatever Discord user name is typed in, or a deny link. It hands that name to the
        // API as the flow's result.
        String state = query.get("flow"), answer;
        synchronized (store) {
            answer = api.authorize(state, query.get("user"), "1".equals(query.get("deny")));
        }
        String page = answer != null ? answer + "\n"
            : "<!doctype html><title>Discord (stand-in)</title><form method=get><input type=hidden name=flow value=\""
                + state + "\">Discord user: <input name=user> <button>Authorize</button> <a href=\"?flow=" + state
                + "&deny=1\">Deny</a></form>\n";
        return send(ex, 200, answer != null ? "text/plain; charset=utf-8" : "text/html; charset=utf-8",
            page.getBytes(StandardCharsets.UTF_8));
    }

    /** An 8×8 face (hair, skin, eyes, mouth) whose colours come from the id's hash, scaled to size. */
    static byte[] headPng(String id, int size) {
        byte[] h = Api.digest("SHA-256", id.toLowerCase(Locale.ROOT));
        Color skin = Color.getHSBColor(0.05f + (h[0] & 0xff) / 255f * 0.06f, 0.35f + (h[1] & 0xff) / 255f * 0.3f,
            0.45f + (h[2] & 0xff) / 255f * 0.5f);
        Color hair = Color.getHSBColor((h[3] & 0xff) / 255f, 0.3f + (h[4] & 0xff) / 255f * 0.6f, 0.15f + (h[5] & 0xff) / 255f * 0.6f);
        Color eye = Color.getHSBColor((h[6] & 0xff) / 255f, 0.7f, 0.7f);
        int hairRows = 1 + (h[7] & 1);
        Color[][] px = new Color[8][8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                Color c = y < hairRows || y == hairRows && (x == 0 || x == 7) ? hair : skin;
                int shade = (h[8 + (y * 8 + x) % 24] >> (x % 3)) & 7;
                px[y][x] = shift(c, shade - 3);
            }
        }
        px[4][1] = Color.WHITE;
        px[4][6] = Color.WHITE;
        px[4][2] = eye;
        px[4][5] = eye;
        px[6][3] = px[6][4] = skin.darker().darker();
        return png(px, size);
    }

    /** A symmetric 5×5 pattern from the avatar hash, as Discord-like default art. */
    static byte[] identiconPng(String hash, int size) {
        byte[] h = Api.digest("SHA-256", hash);
        Color fg = Color.getHSBColor((h[0] & 0xff) / 255f, 0.6f, 0.8f), bg = new Color(0xF0F0F0);
        Color[][] px = new Color[5][5];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                Color c = (h[1 + y * 3 + x] & 1) == 1 ? fg : bg;
                px[y][x] = c;
                px[y][4 - x] = c;
            }
        }
        return png(px, size);
    }

    private static Color shift(Color c, int d) {
        return new Color(clamp(c.getRed() + d * 6), clamp(c.getGreen() + d * 6), clamp(c.getBlue() + d * 6));
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    private static byte[] png(Color[][] px, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int n = px.length;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                g.setColor(px[y][x]);
                int x0 = x * size / n, y0 = y * size / n;
                g.fillRect(x0, y0, (x + 1) * size / n - x0, (y + 1) * size / n - y0);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
