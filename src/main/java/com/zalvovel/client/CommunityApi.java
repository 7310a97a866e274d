/*
 * Wraps the server's community endpoints. Each public method builds an optional JSON body and
 * sends it through call(), which goes to the account manager's AccountApi. The response is mapped
 * into records by lenient helpers that yield null, 0, false or an empty array for absent or
 * wrong-typed fields. mine() refreshes the static cached snapshot, and reportsHandled adjusts it
 * locally. The permission checks read only that snapshot, plus the previewMod override, without
 * any network use. Failures are reported to the account manager on the main thread and rethrown,
 * and describe turns them into user-facing text.
 */
package com.zalvovel.client;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.ApiError;
import com.zalvovel.client.screen.AccountUi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client for the community endpoints.
 */
public final class CommunityApi {
    private CommunityApi() {}

    /** A community as returned by the server. */
    public record Community(
            String id, String name, String description, int members,
            String ownerId, String role, int unread, int requests,
            String about, String links, String discordUrl,
            boolean nsfw) {
        /**
         * An owner also counts as a mod. A null role fails both checks.
         */
        public boolean isMod() { return "owner".equals(role) || "mod".equals(role); }
        public boolean isOwner() { return "owner".equals(role); }
    }

    public record Application(String id, String name, String status, String reason, String communityId) {
        /**
         * Only the exact status "pending" counts. Any other status, or null, returns false.
         */
        public boolean pending() { return "pending".equals(status); }
    }

    public record Pending(String id, String name) {}

    /**
     * The snapshot returned by GET /v2/communities and stored in cached.
     */
    public record Mine(
            List<Community> communities, List<Pending> pending,
            Application application, boolean canApply, boolean moderator,
            int reportsOpen) {}

    /**
     * maxUses and expiresAt are boxed so they can be null when the server sends them absent or as
     * JSON null.
     */
    public record Code(String code, String note, int uses, Integer maxUses,
                       Long expiresAt, boolean approval, boolean dead) {}

    public record Member(String id, String tag, String nick, String role, String via,
                         String avatar, long joinedAt) {}

    public record JoinRequest(String id, String tag, String nick, String via, long createdAt,
                              String avatar) {}

    public record JoinResult(String status, Community community) {}

    /**
     * Volatile and only ever replaced as a whole. Readers copy it into a local first, so the null
     * check and later use see the same snapshot.
     */
    private static volatile Mine cached;

    /** When set, the session is treated as a moderator regardless of the cached state. */
    public static volatile boolean previewMod;

    /**
     * Null until the first mine() call completes successfully.
     */
    public static Mine cached() {
        return cached;
    }

    /** The community with this id among the cached ones, or null. */
    public static Community cachedById(String id) {
        Mine m = cached;
        if (m == null || id == null) return null;
        for (Community c : m.communities()) if (c.id().equals(id)) return c;
        return null;
    }

    /**
     * May this session moderate {@code space}? True for a server moderator, or for a mod of
     * the community with that id. {@code space} is {@code global} or a community id.
     */
    public static boolean canModerate(String space) {
        // A server moderator, or previewMod, passes for every space without looking at
        // communities.
        if (serverMod()) return true;
        // Null or "global" never matches a community. For example, space "abc" passes only if the
        // cached community "abc" has role mod or owner.
        Community c = (space == null || "global".equals(space)) ? null : cachedById(space);
        return c != null && c.isMod();
    }

    /**
     * Whether the session moderates anywhere: as a server moderator or as a mod of any
     * cached community.
     */
    public static boolean anyModeration() {
        Mine m = cached;
        // && binds tighter than ||, so previewMod alone returns true. Otherwise the snapshot must
        // exist and either mark a server moderator or contain a modded community.
        return previewMod || m != null
                && (m.moderator() || m.communities().stream().anyMatch(Community::isMod));
    }

    /** Lowers the cached open-report count by {@code n}, never below zero. */
    public static void reportsHandled(int n) {
        Mine m = cached;
        // Records are immutable, so a new Mine is built with the other fields carried over. For
        // example, with 3 open reports and n = 5, the count becomes max(0, -2) = 0.
        if (m != null) cached = new Mine(m.communities(), m.pending(), m.application(),
                m.canApply(), m.moderator(), Math.max(0, m.reportsOpen() - n));
    }

    public static boolean serverMod() {
        Mine m = cached;
        // As in anyModeration, previewMod wins on its own; otherwise a non-null snapshot must
        // report moderator.
        return previewMod || m != null && m.moderator();
    }

    private static AccountApi api() {
        return AccountManager.INSTANCE.api();
    }

    static CompletableFuture<JsonObject> call(String method, String path, JsonObject body) {
        // handle sees both outcomes. On success the object passes through unchanged.
        return api().call(method, path, body).handle((o, ex) -> {
            if (ex == null) return o;
            // Errors are also handed to the account manager on the main thread.
            ApiError e = AccountApi.unwrap(ex);
            // Queued on the main thread and not awaited, so the caller's future fails without
            // waiting for handleError.
            Minecraft.getInstance().execute(() -> AccountManager.INSTANCE.handleError(e));
            // Rethrowing wrapped skips later thenApply stages, so callers receive the ApiError
            // through their own exception handling; error() unwraps it again.
            throw new CompletionException(e);
        });
    }

    public static CompletableFuture<Mine> mine() {
        return call("GET", "/v2/communities", null).thenApply(o -> {
            List<Community> list = new ArrayList<>();
            // A missing "communities" array yields an empty list. An element that is not an object
            // fails the whole future.
            for (JsonElement e : arr(o, "communities")) list.add(community(e.getAsJsonObject()));
            List<Pending> pending = new ArrayList<>();
            for (JsonElement e : arr(o, "pending")) {
                JsonObject p = e.getAsJsonObject();
                pending.add(new Pending(str(p, "id"), str(p, "name")));
            }
            Application app = null;
            // The application is parsed only when it is a JSON object. Absent or JSON null leaves
            // it null.
            if (o.has("application") && o.get("application").isJsonObject()) {
                JsonObject a = o.getAsJsonObject("application");
                app = new Application(str(a, "id"), str(a, "name"), str(a, "status"),
                        str(a, "reason"), str(a, "communityId"));
            }
            Mine m = new Mine(list, pending, app, bool(o, "canApply"), bool(o, "moderator"),
                    num(o, "reportsOpen"));
            // The cache changes only after the whole response parsed. A failed call or parse
            // leaves the previous snapshot in place.
            cached = m;
            return m;
        });
    }

    public static CompletableFuture<Community> update(
            String id, String name, String description, String about, String links) {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.addProperty("description", description);
        b.addProperty("about", about);
        b.addProperty("links", links);
        // Returns the updated community but leaves cached untouched; a later mine() refreshes it.
        return call("PATCH", "/v2/communities/" + id, b)
                .thenApply(o -> community(o.getAsJsonObject("community")));
    }

    public static CompletableFuture<Void> remove(String id) {
        return call("DELETE", "/v2/communities/" + id, null).thenApply(o -> null);
    }

    public static CompletableFuture<Community> setNsfw(String id, boolean on) {
        JsonObject b = new JsonObject();
        b.addProperty("nsfw", on);
        // Uses the same PATCH endpoint as update, but with only the nsfw field in the body.
        return call("PATCH", "/v2/communities/" + id, b)
                .thenApply(o -> community(o.getAsJsonObject("community")));
    }

    public static CompletableFuture<Void> leave(String id) {
        // Sends an empty JSON object as the body, where the GET and DELETE calls send null.
        return call("POST", "/v2/communities/" + id + "/leave", new JsonObject())
                .thenApply(o -> null);
    }

    public static CompletableFuture<JoinResult> join(String code) {
        JsonObject b = new JsonObject();
        b.addProperty("code", code);
        // If the response has no "community", the helpers turn the null object into a Community
        // with null, 0 and false fields instead of failing.
        return call("POST", "/v2/join", b).thenApply(
                o -> new JoinResult(str(o, "status"), community(o.getAsJsonObject("community"))));
    }

    public static CompletableFuture<Application> apply(
            String name, String description, String about, String links) {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.addProperty("description", description);
        b.addProperty("about", about);
        b.addProperty("links", links);
        // Sends the client's currently selected language code with the application.
        b.addProperty("lang", Minecraft.getInstance().getLanguageManager().getSelected());
        return call("POST", "/v2/communities/applications", b).thenApply(o -> {
            JsonObject a = o.getAsJsonObject("application");
            return new Application(str(a, "id"), str(a, "name"), str(a, "status"),
                    str(a, "reason"), str(a, "communityId"));
        });
    }

    public static CompletableFuture<List<Code>> codes(String id) {
        return call("GET", "/v2/communities/" + id + "/codes", null).thenApply(o -> {
            List<Code> list = new ArrayList<>();
            for (JsonElement e : arr(o, "codes")) list.add(code(e.getAsJsonObject()));
            return list;
        });
    }

    /** {@code code} names the invite; when blank, no code is sent. */
    public static CompletableFuture<Code> createCode(
            String id, String code, String note,
            boolean approval, int maxUses, int expiresInDays) {
        // codeBody always receives maxUses and expiry here, because the int expiry boxes to a
        // non-null value.
        JsonObject b = codeBody(note, approval, maxUses, expiresInDays);
        // The name is trimmed. Null or blank means no "code" field is sent.
        if (code != null && !code.isBlank()) b.addProperty("code", code.trim());
        return call("POST", "/v2/communities/" + id + "/codes", b)
                .thenApply(o -> code(o.getAsJsonObject("code")));
    }

    /** @param expiresInDays {@code null} leaves the expiry out of the request. */
    public static CompletableFuture<Code> updateCode(String id, String code, String note,
            boolean approval, int maxUses, Integer expiresInDays) {
        // Unlike createCode, a null expiresInDays leaves the expiry out of the PATCH body.
        JsonObject b = codeBody(note, approval, maxUses, expiresInDays);
        return call("PATCH", "/v2/communities/" + id + "/codes/" + code, b)
                .thenApply(o -> code(o.getAsJsonObject("code")));
    }

    private static JsonObject codeBody(String note, boolean approval, int maxUses, Integer expiresInDays) {
        JsonObject b = new JsonObject();
        // A null note is sent as an empty string; any other note is trimmed.
        b.addProperty("note", note == null ? "" : note.trim());
        b.addProperty("approval", approval);
        b.addProperty("maxUses", maxUses);
        if (expiresInDays != null) b.addProperty("expiresInDays", expiresInDays);
        return b;
    }

    public static CompletableFuture<Void> revokeCode(String id, String code) {
        return call("DELETE", "/v2/communities/" + id + "/codes/" + code, null).thenApply(o -> null);
    }

    public static CompletableFuture<List<Member>> members(String id) {
        return call("GET", "/v2/communities/" + id + "/members", null).thenApply(o -> {
            List<Member> list = new ArrayList<>();
            for (JsonElement e : arr(o, "members")) {
                JsonObject m = e.getAsJsonObject();
                // Identity fields come from the nested "account" object, while role and via come
                // from the membership entry itself. A joinedAt that is absent or JSON null becomes
                // 0.
                JsonObject a = m.getAsJsonObject("account");
                list.add(new Member(str(a, "id"), str(a, "tag"), str(a, "nick"),
                        str(m, "role"), str(m, "via"),
                        str(a, "avatar"),
                        m.has("joinedAt") && !m.get("joinedAt").isJsonNull() ? m.get("joinedAt").getAsLong() : 0L));
            }
            return list;
        });
    }

    public static CompletableFuture<Void> setRole(String id, String accountId, String role) {
        JsonObject b = new JsonObject();
        b.addProperty("role", role);
        return call("PATCH", "/v2/communities/" + id + "/members/" + accountId, b)
                .thenApply(o -> null);
    }

    public static CompletableFuture<Void> kick(String id, String accountId, boolean ban) {
        // Adds ban=1 to the query only when ban is true; otherwise it is a plain removal.
        return call("DELETE", "/v2/communities/" + id + "/members/" + accountId + (ban ? "?ban=1" : ""), null)
                .thenApply(o -> null);
    }

    public static CompletableFuture<List<JoinRequest>> requests(String id) {
        return call("GET", "/v2/communities/" + id + "/requests", null).thenApply(o -> {
            List<JoinRequest> list = new ArrayList<>();
            for (JsonElement e : arr(o, "requests")) {
                JsonObject r = e.getAsJsonObject();
                JsonObject a = r.getAsJsonObject("account");
                // Same split as members(), but only a missing createdAt is turned into 0.
                list.add(new JoinRequest(str(a, "id"), str(a, "tag"), str(a, "nick"),
                        str(r, "via"),
                        r.has("createdAt") ? r.get("createdAt").getAsLong() : 0L,
                        str(a, "avatar")));
            }
            return list;
        });
    }

    public static CompletableFuture<Void> decide(String id, String accountId, boolean approve) {
        JsonObject b = new JsonObject();
        // One endpoint serves both outcomes; the approve flag in the body chooses between them.
        b.addProperty("approve", approve);
        return call("POST", "/v2/communities/" + id + "/requests/" + accountId, b)
                .thenApply(o -> null);
    }

    /** Unwraps a failure from one of these calls into its {@link ApiError}. */
    public static ApiError error(Throwable ex) {
        return AccountApi.unwrap(ex);
    }

    /**
     * Maps a community failure's error code to a translatable message.
     */
    public static Component describe(Throwable ex) {
        ApiError e = error(ex);
        // Several server codes share one message: bad_code and no_code, and code_expired and
        // code_used_up.
        String key = switch (e.code) {
            case "discord_required" -> "feed.community.error.discord_required";
            case "not_in_guild" -> "feed.community.error.not_in_guild";
            case "already_applied" -> "feed.community.error.already_applied";
            case "limit" -> "feed.community.error.limit";
            case "bad_name" -> "feed.community.error.bad_name";
            case "bad_description" -> "feed.community.error.bad_description";
            case "applications_off" -> "feed.community.error.applications_off";
            case "bad_code", "no_code" -> "feed.community.error.no_code";
            case "full" -> "feed.community.error.full";
            case "code_expired", "code_used_up" -> "feed.community.error.code_dead";
            case "banned_here" -> "feed.community.error.banned_here";
            case "need_18" -> "feed.nsfw.need";
            case "nsfw_locked" -> "feed.nsfw.locked";
            case "rate_limited" -> "feed.account.error.rate_limited";
            case "network" -> "feed.screen.error.network";
            default -> null;
        };
        if (key != null) return Component.translatable(key);
        // Without a known code, show the server's message only when there was a real
        // HTTP status (>0).
        if (e.getMessage() != null && !e.getMessage().isBlank() && e.status > 0) {
            return Component.literal(e.getMessage());
        }
        return AccountUi.describe(e);
    }

    private static Community community(JsonObject o) {
        return new Community(str(o, "id"), str(o, "name"), str(o, "description"),
                num(o, "members"), str(o, "ownerId"), str(o, "role"),
                num(o, "unread"), num(o, "requests"),
                str(o, "about"), str(o, "links"), str(o, "discordUrl"),
                bool(o, "nsfw"));
    }

    private static Code code(JsonObject o) {
        // uses defaults to 0. maxUses and expiresAt stay null when they are absent or JSON null.
        return new Code(str(o, "code"), str(o, "note"), num(o, "uses"),
                o.has("maxUses") && !o.get("maxUses").isJsonNull() ? o.get("maxUses").getAsInt() : null,
                o.has("expiresAt") && !o.get("expiresAt").isJsonNull() ? o.get("expiresAt").getAsLong() : null,
                bool(o, "approval"), bool(o, "dead"));
    }

    static JsonArray arr(JsonObject o, String k) {
        // Package-visible. A missing or non-array value gives a fresh empty array, so callers'
        // loops simply run zero times.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        // Objects, arrays and JSON null all give null. A number primitive comes back in its string
        // form.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    static int num(JsonObject o, String k) {
        // Package-visible. A missing or non-primitive value gives 0.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : 0;
    }

    static boolean bool(JsonObject o, String k) {
        // Package-visible. A missing or non-primitive value gives false, as do null objects.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }
}
