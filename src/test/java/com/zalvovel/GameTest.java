package com.zalvovel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvovel.client.FeedConfig;
import com.zalvovel.client.FeedHttp;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountStore;

import feedstub.game.Console;
import feedstub.server.FeedServer;
import feedstub.server.Store;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

/**
 * Base of the tests: the backend stand-in on port 443 and the game stand-in, headless, with the mod
 * loaded by its loader (NeoForge for test classes named *NeoForgeTest, else Fabric). Surefire gives
 * every test class its own JVM, since the game and the mod are singletons. Below, the helpers the tests share.
 */
public abstract class GameTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    protected static FeedServer server;
    protected static Console game;
    protected static Path gameDir;
    /** The settings file the player has before the game starts (set by a test class's extension), or null. */
    protected static String startSettings;

    @BeforeAll
    static void startGame(TestInfo info) throws Exception {
        server = FeedServer.start(443, null, null);
        gameDir = Files.createTempDirectory("feed-game");
        if (startSettings != null) Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("feed-fabric.json"), startSettings);
        String loader = info.getTestClass().orElseThrow().getSimpleName().endsWith("NeoForgeTest") ? "neoforge" : "fabric";
        game = Main.launch("--loader", loader, "--gameDir", gameDir.toString(),
                "--username", "Tester", "--uuid", "7e57e57e-0000-4000-8000-000000000001", "--xuid", "0");
    }

    @AfterAll
    static void stopGame() {
        if (game != null) game.quit();
        if (server != null) server.stop();
    }

    // ---- the backend, as other clients call it

    /** A call on the backend ({@code path}, or a whole URL; {@code body} null for none); an answer that is no JSON object gives {}. */
    protected static JsonObject api(String key, String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("https:") ? path : "https://feed-dev.example" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (key != null) b.header("Authorization", "Bearer " + key);
        String answer = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        return answer.startsWith("{") ? JsonParser.parseString(answer).getAsJsonObject() : new JsonObject();
    }

    /** A new account's session: {account, key, recoveryCode}. */
    protected static JsonObject register(String tag, String nick) throws Exception {
        return api(null, "POST", "/v2/auth/register", "{\"tag\":\"" + tag + "\",\"nick\":\"" + nick + "\"}");
    }

    /** A new account's key; its nick is its tag in capitals. */
    protected static String key(String tag) throws Exception {
        return register(tag, tag.toUpperCase()).get("key").getAsString();
    }

    /** A new account stored as the player's session, as sign-in stores it; returns its key. */
    protected static String signIn(String tag, String nick) throws Exception {
        JsonObject session = register(tag, nick);
        Files.writeString(gameDir.resolve("config/feed-account.json"), session.toString());
        return session.get("key").getAsString();
    }

    protected static String post(String key, String space, String type, String text, String extra) throws Exception {
        return api(key, "POST", "/v2/posts", "{\"space\":\"" + space + "\",\"type\":\"" + type + "\",\"text\":\"" + text + "\"" + extra + "}")
                .getAsJsonObject("post").get("id").getAsString();
    }

    protected static String comment(String key, String postId, String text) throws Exception {
        return api(key, "POST", "/v2/posts/" + postId + "/comments", "{\"text\":\"" + text + "\"}")
                .getAsJsonObject("comment").get("id").getAsString();
    }

    protected static void report(String key, String postId, String commentId, String reason) throws Exception {
        api(key, "POST", "/v2/reports", "{\"postId\":\"" + postId + "\",\"commentId\":" + (commentId == null ? null : "\"" + commentId + "\"")
                + ",\"reason\":\"" + reason + "\"}");
    }

    /** A community of {@code owner}'s: Discord linked at the consent page, applied for, approved at the console. */
    protected static String club(String owner, String name) throws Exception {
        JsonObject flow = api(owner, "POST", "/v2/discord/start", "{\"kind\":\"link\"}");
        api(null, "GET", "/discord/authorize?flow=" + flow.get("state").getAsString() + "&user=" + name.replace(" ", "").toLowerCase(), "");
        String app = api(owner, "POST", "/v2/communities/applications", "{\"name\":\"" + name + "\",\"description\":\"After dark\"}")
                .getAsJsonObject("application").get("id").getAsString();
        return server.console("approve " + app).replaceAll("(?s).*community (\\S+) .*", "$1");
    }

    protected static void code(String owner, String community, String code, boolean approval, int uses) throws Exception {
        api(owner, "POST", "/v2/communities/" + community + "/codes",
                "{\"note\":\"\",\"approval\":" + approval + ",\"maxUses\":" + uses + ",\"expiresInDays\":0,\"code\":\"" + code + "\"}");
    }

    /** The mod's own account client, signed in with {@code key} (null: none). */
    protected static AccountApi as(String key) { return new AccountApi(FeedHttp.CLIENT, AccountApi.DEFAULT_BASE, "1.0.0", () -> key); }

    /** The Discord consent page of the backend stand-in, answered as {@code user}. */
    protected static String authorize(String url, String user) throws Exception {
        return FeedHttp.CLIENT.send(HttpRequest.newBuilder(URI.create(url + "&user=" + user)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The key of the session the game stores. */
    protected static String ownKey() throws Exception {
        return JsonParser.parseString(Files.readString(AccountStore.defaultFile(gameDir))).getAsJsonObject().get("key").getAsString();
    }

    // ---- the backend's store

    protected static <T> T locked(Supplier<T> read) {
        synchronized (server.store()) {
            return read.get();
        }
    }

    protected static Store.Account account(String tag) {
        return locked(() -> server.store().account(tag));
    }

    protected static Store.Community community(String name) {
        return locked(() -> server.store().communities().values().stream().filter(c -> c.name.equals(name)).findFirst().orElse(null));
    }

    protected static boolean deletedPost(String id) {
        return locked(() -> server.store().posts().get(Long.parseLong(id)).deleted);
    }

    protected static boolean deletedComment(String id) {
        return locked(() -> server.store().comments().get(Long.parseLong(id)).deleted);
    }

    /** Open reports on a post (commentId null) or a comment. */
    protected static int openReports(String postId, String commentId) {
        return locked(() -> server.store().reports().values().stream()
                .filter(t -> t.postId == Long.parseLong(postId) && String.valueOf(t.commentId).equals(String.valueOf(commentId)))
                .mapToInt(t -> t.open.size()).sum());
    }

    // ---- the game

    /** Waits (ticking, {@code seconds} at most) until a frame passes {@code ok}; returns it, else fails with {@code what}. */
    protected static String until(Predicate<String> ok, String what, int seconds) {
        String s = game.screen();
        for (int i = 0; i < seconds * 10 && !ok.test(s); i++, s = game.screen()) game.waitTicks(2);
        if (!ok.test(s)) fail(what + "\n" + s + "\n" + game.printed());
        return s;
    }

    protected static String until(Predicate<String> ok, String what) {
        return until(ok, what, 15);
    }

    protected static void until(BooleanSupplier ok, String what) {
        until(s -> ok.getAsBoolean(), what, 15);
    }

    /** Waits until the last frame shows {@code text}; returns that frame. */
    protected static String until(String text) {
        return until(text, 15);
    }

    protected static String until(String text, int seconds) {
        return until(s -> s.contains(text), "no \"" + text + "\"", seconds);
    }

    protected static String untilGone(String text) {
        return until(s -> !s.contains(text), "still \"" + text + "\"");
    }

    /** The first printed line from {@code from} on that holds {@code text}. */
    protected static String printed(String text, int from) {
        until(() -> game.printed().stream().skip(from).anyMatch(l -> l.contains(text)), "not printed: " + text);
        return game.printed().stream().skip(from).filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    /** Waits (10 s at most) until {@code line} was printed {@code times} times. */
    protected static void printed(int times, String line) {
        for (int i = 0; i < 100 && game.printed().stream().filter(line::equals).count() < times; i++) game.waitTicks(2);
        assertEquals(times, game.printed().stream().filter(line::equals).count(), game.printed().toString());
    }

    protected static void tap(String text) {
        until(text);
        game.click(text);
    }

    /** Clicks the last text drawn exactly so (a row's action after the header's button of the same name). */
    protected static void tapLast(String text) {
        until(text);
        String[] hit = texts().stream().filter(p -> p[5].equals(text)).reduce((x, y) -> y).orElseThrow();
        game.click(Integer.parseInt(hit[1]) + 2, Integer.parseInt(hit[2]) + 4);
    }

    /** The last frame's texts as {"text", x, y, w, h, text}. */
    protected static List<String[]> texts() {
        return game.screen().lines().map(l -> l.split(" ", 6)).filter(p -> p.length == 6).toList();
    }

    protected static boolean drawn(String text) {
        return texts().stream().anyMatch(p -> p[5].equals(text));
    }

    /** x, y, w of the first text drawn exactly so. */
    protected static int[] at(String text) {
        for (String l : game.screen().split("\n")) {
            String[] p = l.split(" ", 6);
            if (p[0].equals("text") && p[5].strip().equals(text)) return new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])};
        }
        return fail("no " + text + " in\n" + game.screen());
    }

    protected static boolean showing(String screen) {
        return game.screen().startsWith("screen com.zalvovel.client.screen." + screen);
    }

    protected static void closeAll() {
        for (int i = 0; i < 6 && !game.screen().startsWith("screen none"); i++) game.key("ESCAPE");
    }

    /** Closes what is open and opens the feed with J. */
    protected static void feed() {
        closeAll();
        game.key("J");
        until(s -> s.startsWith("screen com.zalvovel.client.screen.FeedScreen") && s.contains("What's new"), "no feed");
    }

    /** Opens the post showing {@code text} from the feed; returns the post's frame. */
    protected static String openPost(String text) {
        feed();
        tap(text);
        return until("Comments (");
    }

    /** The number drawn on the sidebar's Moderation row, or null. */
    protected static String badge() {
        String y = null;
        for (String[] p : texts()) {
            if (y == null && p[5].equals("Moderation")) y = p[2];
            else if (p[2].equals(y) && p[5].matches("\\d+")) return p[5];
        }
        return null;
    }

    /** Clicks the pin icon, rightmost in the post's header; gives the post's pinned flag once {@code done} shows. */
    protected static boolean pin(String id, String done) {
        game.click(408, 12);
        until(done);
        return locked(() -> server.store().posts().get(Long.parseLong(id)).pinned);
    }

    /** Deletes the only comment shown through its hover action and the confirmation. */
    protected static void deleteComment(String text) {
        tap(text);
        tapLast("Delete");
        tap("Delete");
        until("Comments (0)");
    }

    /** The settings file as the player writes it, read as at start. */
    protected static void settings(String json) throws Exception {
        Files.writeString(gameDir.resolve("config/feed-fabric.json"), json);
        Minecraft.getInstance().execute(FeedConfig::load);
        game.waitTicks(2);
    }

    /** The player's account made on the game's first screens; returns its key. */
    protected static String signUp() throws Exception {
        game.run("/join");
        game.key("J");
        until("Create profile");
        game.click("Create profile");
        tap("Copy");
        game.waitTicks(1);
        game.click("Continue");
        until("What's new");
        return ownKey();
    }

    /** The keys of the feed tests' and the hook tests' accounts, made by signUpWithBob or hookAccounts. */
    protected static String me, bob, other;

    /** The player's account made on the game's first screens; Bob's over HTTP. */
    protected static void signUpWithBob() throws Exception {
        me = signUp();
        bob = register("bob", "Bob").get("key").getAsString();
    }

    /** The player signed in as Hook Tester; Other One's account over HTTP; the notification cursor fixed. */
    protected static void hookAccounts() throws Exception {
        me = signIn("hooker", "Hook Tester");
        other = register("other", "Other One").get("key").getAsString();
        firstPoll();
    }

    /** One join fixes the notification cursor: the first poll's file, then out of the world. */
    protected static void firstPoll() {
        game.run("/join");
        Path state = gameDir.resolve("config/feed-notifications-7e57e57e-0000-4000-8000-000000000001.json");
        for (int i = 0; i < 100 && !Files.exists(state); i++) game.waitTicks(2);
        game.run("/leave");
    }
}
