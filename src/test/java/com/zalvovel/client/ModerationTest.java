package com.zalvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvovel.GameTest;

import feedstub.server.Store;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Moderation as a server moderator (jobs M3-M7); the player is made one at the backend's console. */
class ModerationTest extends GameTest {
    @BeforeAll
    static void moderator() throws Exception {
        Files.writeString(gameDir.resolve("config/feed-account.json"), register("tester", "Tester").toString());
        server.console("mod tester");
        game.run("/join");
    }

    // ---- helpers, also used by ReportTest

    /** A call on the backend as another client makes it; an answer that is no JSON object gives {}. */
    static JsonObject api(String key, String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("https://feed-dev.example" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
        if (key != null) b.header("Authorization", "Bearer " + key);
        String answer = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        return answer.startsWith("{") ? JsonParser.parseString(answer).getAsJsonObject() : new JsonObject();
    }

    /** A new account's session: {account, key, recoveryCode}. */
    static JsonObject register(String tag, String nick) throws Exception {
        return api(null, "POST", "/v2/auth/register", "{\"tag\":\"" + tag + "\",\"nick\":\"" + nick + "\"}");
    }

    static String key(String tag) throws Exception {
        return register(tag, tag.toUpperCase()).get("key").getAsString();
    }

    static String post(String key, String space, String text) throws Exception {
        return api(key, "POST", "/v2/posts", "{\"space\":\"" + space + "\",\"type\":\"talk\",\"text\":\"" + text + "\"}")
                .getAsJsonObject("post").get("id").getAsString();
    }

    static String comment(String key, String postId, String text) throws Exception {
        return api(key, "POST", "/v2/posts/" + postId + "/comments", "{\"text\":\"" + text + "\"}")
                .getAsJsonObject("comment").get("id").getAsString();
    }

    static void report(String key, String postId, String commentId, String reason) throws Exception {
        api(key, "POST", "/v2/reports", "{\"postId\":\"" + postId + "\",\"commentId\":" + (commentId == null ? null : "\"" + commentId + "\"")
                + ",\"reason\":\"" + reason + "\"}");
    }

    static void until(BooleanSupplier ok, String what) {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) game.waitTicks(2);
        assertTrue(ok.getAsBoolean(), () -> what + "\n" + game.screen());
    }

    static void until(String text) {
        until(() -> game.screen().contains(text), "no " + text);
    }

    static void tap(String text) {
        until(text);
        game.click(text);
    }

    /** The last frame's texts as {"text", x, y, w, h, text}. */
    static List<String[]> texts() {
        return game.screen().lines().map(l -> l.split(" ", 6)).filter(p -> p.length == 6).toList();
    }

    static boolean drawn(String text) {
        return texts().stream().anyMatch(p -> p[5].equals(text));
    }

    /** The number drawn on the sidebar's Moderation row, or null. */
    static String badge() {
        String y = null;
        for (String[] p : texts()) {
            if (y == null && p[5].equals("Moderation")) y = p[2];
            else if (p[2].equals(y) && p[5].matches("\\d+")) return p[5];
        }
        return null;
    }

    /** Clicks the last text drawn exactly so (a row's action after the header's button of the same name). */
    static void tapLast(String text) {
        until(text);
        String[] hit = texts().stream().filter(p -> p[5].equals(text)).reduce((x, y) -> y).orElseThrow();
        game.click(Integer.parseInt(hit[1]) + 2, Integer.parseInt(hit[2]) + 4);
    }

    /** The feed opened with J from the world, with nothing else open. */
    static void feed() {
        for (int i = 0; i < 6 && !game.screen().startsWith("screen none"); i++) game.key("ESCAPE");
        game.key("J");
        until("screen com.zalvovel.client.screen.FeedScreen");
    }

    static void openPost(String text) {
        feed();
        tap(text);
        until("Comments (");
    }

    /** Clicks the pin icon, rightmost in the post's header; gives the post's pinned flag once {@code done} shows. */
    static boolean pin(String id, String done) {
        game.click(408, 12);
        until(done);
        return locked(() -> server.store().posts().get(Long.parseLong(id)).pinned);
    }

    /** Deletes the only comment shown through its hover action and the confirmation. */
    static void deleteComment(String text) {
        tap(text);
        tapLast("Delete");
        tap("Delete");
        until("Comments (0)");
    }

    static <T> T locked(Supplier<T> read) {
        synchronized (server.store()) {
            return read.get();
        }
    }

    static Store.Account account(String tag) {
        return locked(() -> server.store().account(tag));
    }

    static boolean deletedPost(String id) {
        return locked(() -> server.store().posts().get(Long.parseLong(id)).deleted);
    }

    static boolean deletedComment(String id) {
        return locked(() -> server.store().comments().get(Long.parseLong(id)).deleted);
    }

    /** Open reports on a post (commentId null) or a comment. */
    static int open(String postId, String commentId) {
        return locked(() -> server.store().reports().values().stream()
                .filter(t -> t.postId == Long.parseLong(postId) && String.valueOf(t.commentId).equals(String.valueOf(commentId)))
                .mapToInt(t -> t.open.size()).sum());
    }

    // ---- jobs

    @Test
    void m3QueueOpenDismissDeleteBanAndGoneContent() throws Exception {
        String bob = key("qbob"), carol = key("qcarol"), dan = key("qdan");
        String gone = post(bob, "global", "soon gone"), spam = post(dan, "global", "dan spam");
        String p = post(bob, "global", "queue post"), c = comment(bob, p, "queue comment");
        report(carol, gone, null, "other");
        report(carol, spam, null, "spam");
        report(carol, p, c, "abuse");
        report(carol, p, null, "scam");
        feed();
        tap("Moderation");
        until("«queue post»");
        until(() -> "4".equals(badge()), "badge 4");
        tap("Dismiss");
        until("Report dismissed.");
        assertEquals(0, open(p, null));
        assertFalse(deletedPost(p));
        tap("Delete");
        tap("Delete");
        until("Deleted.");
        assertTrue(deletedComment(c));
        // Its author deleted it meanwhile: the queue still shows it, acting on it says so.
        api(bob, "DELETE", "/v2/posts/" + gone, "");
        tapLast("Dismiss");
        until("This post or comment no longer exists.");
        tap("Open");
        until("dan spam");
        tap("Back");
        tap("Ban");
        until("Also delete this post");
        game.key("ENTER");
        until("No open reports.");
        assertTrue(account("qdan").banned);
        assertTrue(deletedPost(spam));
        until(() -> badge() == null, "a badge left");
    }

    @Test
    void m4PinAndUnpin() throws Exception {
        String id = post(key("pinner"), "global", "pin me please");
        openPost("pin me please");
        assertTrue(pin(id, "Post pinned."));
        tap("Back");
        until("Pinned");
        tap("pin me please");
        assertFalse(pin(id, "Post unpinned."));
    }

    @Test
    void m5DeleteSomeoneElsesPostAndComment() throws Exception {
        String id = post(key("author5"), "global", "delete my post"), c = comment(key("rude5"), id, "rude comment");
        openPost("delete my post");
        deleteComment("rude comment");
        assertTrue(deletedComment(c));
        tap("Delete");
        tap("Delete");
        until("screen com.zalvovel.client.screen.FeedScreen");
        assertTrue(deletedPost(id));
    }

    @Test
    void m6BanAuthorWithAndWithoutDeletingContent() throws Exception {
        String eve = key("eve"), fay = key("fay");
        String mine = post(key("poster6"), "global", "someone's post"), c = comment(eve, mine, "eve was here");
        openPost("someone's post");
        // From a comment, keeping it, forever.
        tap("eve was here");
        tapLast("Ban");
        tap("Also delete this comment");
        tap("Forever");
        game.key("ENTER");
        until("Player banned.");
        assertFalse(deletedComment(c));
        assertTrue(account("eve").banned);
        assertNull(account("eve").banUntil);
        assertEquals("banned", api(eve, "POST", "/v2/posts", "{\"space\":\"global\",\"type\":\"talk\",\"text\":\"hi\"}").get("code").getAsString());
        // From a post, deleting it, for the default 7 days.
        String p = post(fay, "global", "fay sells accounts");
        openPost("fay sells accounts");
        tap("Ban");
        until("Also delete this post");
        game.type("scam");
        game.key("ENTER");
        until(() -> account("fay").banned, "not banned");
        assertTrue(deletedPost(p));
        assertEquals("scam", account("fay").banReason);
        assertEquals(7, Math.round((account("fay").banUntil - System.currentTimeMillis()) / (double) Store.DAY));
        JsonObject refused = api(fay, "POST", "/v2/posts/" + mine + "/comments", "{\"text\":\"hi\"}");
        assertEquals("banned", refused.get("code").getAsString());
    }

    @Test
    void m7BanAndUnbanFromProfileNotOnModerators() throws Exception {
        post(key("gil"), "global", "gil was here");
        post(key("hal"), "global", "hal moderates");
        server.console("mod hal");
        openPost("hal moderates");
        tap("HAL");
        until("joined ");
        assertFalse(drawn("Ban"), game.screen());
        openPost("gil was here");
        tap("GIL");
        tap("Ban");
        until("Ban GIL");
        assertFalse(game.screen().contains("Also delete"));
        tap("30 days");
        game.key("ENTER");
        until("Banned until ");
        assertEquals(30, Math.round((account("gil").banUntil - System.currentTimeMillis()) / (double) Store.DAY));
        tap("Unban");
        tapLast("Unban");
        until(() -> !game.screen().contains("Banned until"), "still banned");
        assertFalse(account("gil").banned);
        until(() -> drawn("Ban"), "no Ban");
    }
}
