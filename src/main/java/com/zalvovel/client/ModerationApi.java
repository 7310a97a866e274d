package com.zalvovel.client;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.ApiError;
import com.zalvovel.client.screen.AccountUi;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;

/**
 * Client for reports and bans: reporting a post or comment, the moderators' report queue, and
 * server bans.
 */
public final class ModerationApi {
    private ModerationApi() {}

    /** Report reasons, in the order the report screen shows them. */
    public static final List<String> REASONS = List.of("spam", "scam", "abuse", "nsfw", "other");

    /** Ban lengths in days; 0 means forever. */
    public static final int[] BAN_DAYS = {1, 7, 30, 0};

    /** The author of reported content. */
    public record Author(String id, String tag, String nick, String avatar) {}

    /**
     * Reports on one post or comment, gathered. {@code id} is the post; {@code commentId} is null
     * for a post report. {@code originalText} is the text as reported when it was edited since.
     */
    public record Report(String id, String commentId, String space, String spaceName, int count, long at,
                         List<String> reasons, List<String> reporters, List<String> details,
                         String text, String originalText, boolean image, Author author,
                         String label, boolean open, boolean community) {}

    /** True for a new report, false when this account had already reported the same content. */
    public static CompletableFuture<Boolean> report(String postId, String commentId, String reason, String details) {
        JsonObject b = new JsonObject();
        b.addProperty("postId", postId);
        b.addProperty("commentId", commentId);
        b.addProperty("reason", reason);
        b.addProperty("details", details == null ? "" : details);
        return CommunityApi.call("POST", "/v2/reports", b).thenApply(o -> CommunityApi.bool(o, "fresh"));
    }

    /** The ban's end in epoch ms, or null for a permanent ban. */
    public static CompletableFuture<Long> ban(String userId, int days, String reason, String postId,
                                              String commentId, boolean deleteContent) {
        JsonObject b = new JsonObject();
        b.addProperty("days", days);
        b.addProperty("reason", reason == null ? "" : reason);
        b.addProperty("postId", postId);
        b.addProperty("commentId", commentId);
        b.addProperty("deleteContent", deleteContent);
        return CommunityApi.call("POST", "/v2/users/" + userId + "/ban", b).thenApply(
                o -> o.has("until") && !o.get("until").isJsonNull() ? o.get("until").getAsLong() : null);
    }

    public static CompletableFuture<Void> unban(String userId) {
        return CommunityApi.call("DELETE", "/v2/users/" + userId + "/ban", null).thenApply(o -> null);
    }

    /** The open reports this session may handle. */
    public static CompletableFuture<List<Report>> reports() {
        return CommunityApi.call("GET", "/v2/reports", null).thenApply(o -> {
            List<Report> list = new ArrayList<>();
            for (JsonElement e : CommunityApi.arr(o, "reports")) list.add(parse(e.getAsJsonObject()));
            return list;
        });
    }

    /**
     * Closes a report: {@code "dismiss"} keeps the content, {@code "delete"} removes it. Completes
     * with the number of reports handled.
     */
    public static CompletableFuture<Integer> resolve(Report r, String action) {
        JsonObject b = new JsonObject();
        b.addProperty("commentId", r.commentId());
        b.addProperty("action", action);
        return CommunityApi.call("POST", "/v2/reports/" + r.id() + "/resolve", b).thenApply(o -> CommunityApi.num(o, "handled"));
    }

    /** Text for a failed moderation call. */
    public static Component describe(Throwable ex) {
        ApiError e = AccountApi.unwrap(ex);
        // The content was deleted meanwhile, e.g. by another moderator. Everything else reads as
        // on the account screens: known codes localised, otherwise the server's own text.
        if ("not_found".equals(e.code)) return Component.translatable("feed.mod.error.gone");
        return AccountUi.describe(e);
    }

    private static Report parse(JsonObject o) {
        JsonObject a = o.has("author") && o.get("author").isJsonObject() ? o.getAsJsonObject("author") : null;
        return new Report(FeedUtil.jstr(o, "id"), FeedUtil.jstr(o, "commentId"), FeedUtil.jstr(o, "space"),
                FeedUtil.jstr(o, "spaceName"), CommunityApi.num(o, "count"),
                o.has("at") && o.get("at").isJsonPrimitive() ? o.get("at").getAsLong() : 0L,
                strings(o, "reasons"), strings(o, "reporters"), strings(o, "details"),
                FeedUtil.jstr(o, "text"), FeedUtil.jstr(o, "originalText"), CommunityApi.bool(o, "image"),
                new Author(FeedUtil.jstr(a, "id"), FeedUtil.jstr(a, "tag"), FeedUtil.jstr(a, "nick"),
                        FeedUtil.jstr(a, "avatar")),
                FeedUtil.jstr(o, "label"), CommunityApi.bool(o, "open"), CommunityApi.bool(o, "community"));
    }

    /** Missing or wrong-typed values give an empty list. */
    private static List<String> strings(JsonObject o, String k) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : CommunityApi.arr(o, k)) if (e.isJsonPrimitive()) list.add(e.getAsString());
        return list;
    }
}
