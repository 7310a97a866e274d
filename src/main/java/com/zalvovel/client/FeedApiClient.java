/*
 * Wraps the current account connection's JSON HTTP calls for the feed, posts, comments, users,
 * hashtags and notifications, and decodes the replies into Post, Comment and small record types.
 * Every request goes through call, which passes successes through unchanged and turns failures
 * into a FeedApiException inside a CompletionException, while handing the ApiError to the account
 * manager on the client thread. Two concurrent maps keep the server clock ("now") from first-page
 * feed reads and post reads, and later fresh reads send that clock to /v2/sync to decide whether a
 * reload is needed. The decoding helpers return null, false or "?" for missing fields instead of
 * throwing.
 */
package com.zalvovel.client;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.ApiError;
import com.zalvovel.data.Comment;
import com.zalvovel.data.FeedResponse;
import com.zalvovel.data.Post;
import com.zalvovel.data.PostType;
import com.zalvovel.data.SolveResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Client for the feed's /v2 HTTP API, using the current account's connection. */
public final class FeedApiClient {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final FeedApiClient INSTANCE = new FeedApiClient();

    private FeedApiClient() {}

    /**
     * Looked up on every request, so each call uses whatever connection the account manager holds
     * at that moment.
     */
    private static AccountApi api() { return AccountManager.INSTANCE.api(); }

    /**
     * False when either the author id or the current account is missing, so nothing counts as mine
     * while signed out.
     */
    public static boolean isMine(String authorId) {
        AccountApi.Account a = AccountManager.INSTANCE.account();
        return authorId != null && a != null && authorId.equals(a.id());
    }

    // For my own posts the avatar follows my account: its photo, nothing when
    // the choice is "none", otherwise my Minecraft skin.
    public static String avatarKey(String authorId, String avatar) {
        // Order matters: an account photo wins, then an explicit "none" choice yields null, and
        // only then does it fall back to a "skin:" key made from the local game profile id with
        // its dashes removed.
        if (isMine(authorId)) {
            AccountApi.Account a = AccountManager.INSTANCE.account();
            if (a != null && a.avatar() != null) return a.avatar();
            if (a != null && "none".equals(a.avatarChoice())) return null;
            return "skin:" + net.minecraft.client.Minecraft.getInstance()
                .getUser().getProfileId().toString().replace("-", "");
        }
        // Other authors keep the avatar string the server sent.
        return avatar;
    }

    private CompletableFuture<JsonObject> call(String method, String path, JsonObject body) {
        return api().call(method, path, body)
            .handle((o, ex) -> {
                if (ex == null) return o;
                // The raw failure is usually a CompletionException around the ApiError; unwrap
                // digs out the ApiError so its status, code and network flag can be read.
                ApiError e = AccountApi.unwrap(ex);
                // The account manager reacts to the error on the client thread.
                net.minecraft.client.Minecraft.getInstance()
                    .execute(() -> AccountManager.INSTANCE.handleError(e));
                // Account-state errors carry the localized description instead
                // of the raw server message.
                throw new java.util.concurrent.CompletionException(
                    e.isNetwork() ? new FeedApiException(e)
                    : new FeedApiException(e.status,
                        "banned".equals(e.code) || "need_18".equals(e.code)
                            || "nsfw_off".equals(e.code)
                            || "community_not_18".equals(e.code)
                        ? com.zalvovel.client.screen.AccountUi.describe(e).getString()
                        : e.getMessage()));
            });
    }

    // Server clock of the last first-page read per feed scope; a fresh
    // first-page request asks /sync whether anything changed since then.
    private final Map<String, Long> feedSince = new ConcurrentHashMap<>();

    /**
     * A page with a null body and notModified true means /sync reported no change, and the caller
     * should keep the page it already shows.
     */
    public record FeedPage(FeedResponse body, boolean notModified) {}

    /**
     * Same as the full overload with no hashtag filter.
     */
    public CompletableFuture<FeedPage> fetchFeed(String space, String cursor, int limit, boolean mine, boolean fresh) {
        return fetchFeed(space, null, cursor, limit, mine, fresh);
    }

    /** @param fresh a first-page refresh that may be answered by /sync as unchanged.
     *  @param hashtag filter to one hashtag, or null. */
    public CompletableFuture<FeedPage> fetchFeed(String space, String hashtag, String cursor, int limit, boolean mine,
                                                 boolean fresh) {
        // Only a fresh request without a cursor may be answered by /sync; loading older pages
        // always goes to /v2/feed.
        boolean askSync = fresh && (cursor == null || cursor.isEmpty());
        String sp = space == null ? "global" : space;
        // The clock key is the space alone, or space plus hashtag, e.g. a null space with hashtag
        // "build" gives "global#build", so each filtered view keeps its own clock.
        String key = hashtag == null ? sp : sp + "#" + hashtag;
        Long since = feedSince.get(key);
        // With no stored clock, or a non-positive one, there is nothing to sync against and the
        // feed is loaded directly.
        if (askSync && since != null && since > 0) {
            // The sync query carries only the space and the clock, not the hashtag.
            return call("GET", "/v2/sync?space=" + sp + "&since=" + since, null).thenCompose(s -> {
                // Any returned post, or an explicit reset flag, counts as a change; the "posts"
                // array must be present or this line throws.
                boolean reset = bool(s, "reset") || s.getAsJsonArray("posts").size() > 0;
                if (!reset) {
                    // Unchanged: the stored clock moves to the server's current time so the next
                    // sync only covers later changes.
                    feedSince.put(key, s.get("now").getAsLong());
                    return CompletableFuture.completedFuture(new FeedPage(null, true));
                }
                // Changed: reload from the first page with a null cursor, which also stores a new
                // clock inside loadFeed.
                return loadFeed(sp, hashtag, key, null, limit, mine);
            });
        }
        // Paging requests and first reads without a stored clock take this path.
        return loadFeed(sp, hashtag, key, cursor, limit, mine);
    }

    public record HashtagCount(String tag, int posts) {}

    // Hashtags with their post counts, optionally filtered by a prefix.
    public CompletableFuture<java.util.List<HashtagCount>> hashtags(String space, String prefix) {
        // A null space falls back to "global"; only the prefix is URL-encoded.
        StringBuilder path = new StringBuilder("/v2/hashtags?space=")
            .append(space == null ? "global" : space);
        if (prefix != null && !prefix.isEmpty()) {
            path.append("&q=").append(java.net.URLEncoder.encode(prefix, java.nio.charset.StandardCharsets.UTF_8));
        }
        return call("GET", path.toString(), null).thenApply(o -> {
            java.util.List<HashtagCount> out = new java.util.ArrayList<>();
            // Each entry must have a "tag" and a numeric "posts" field, or the whole future fails.
            for (var e : o.getAsJsonArray("tags")) {
                JsonObject t = e.getAsJsonObject();
                out.add(new HashtagCount(str(t, "tag"), t.get("posts").getAsInt()));
            }
            return out;
        });
    }

    public record UserCard(String id, String tag, String nick, String avatar) {}

    /**
     * banUntil is a boxed Long so a missing or JSON-null value can be carried as null.
     */
    public record Profile(String id, String tag, String nick, String avatar,
                           long createdAt, boolean discord, boolean moderator,
                           int posts, int comments, int reactions, int gg, int solved,
                           boolean banned, Long banUntil, String banReason) {}

    public CompletableFuture<java.util.List<UserCard>> searchUsers(String q) {
        // URLEncoder turns spaces into '+', and a null query throws before any request is made.
        String enc = java.net.URLEncoder.encode(q, java.nio.charset.StandardCharsets.UTF_8);
        return call("GET", "/v2/users?q=" + enc, null).thenApply(o -> {
            java.util.List<UserCard> out = new java.util.ArrayList<>();
            for (var e : o.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                out.add(new UserCard(str(u, "id"), str(u, "tag"), str(u, "nick"), str(u, "avatar")));
            }
            return out;
        });
    }

    public CompletableFuture<Profile> fetchProfile(String idOrTag) {
        String enc = java.net.URLEncoder.encode(idOrTag, java.nio.charset.StandardCharsets.UTF_8);
        return call("GET", "/v2/users/" + enc, null).thenApply(o -> {
            // Both the "user" object and its nested "stats" object are required; a missing one
            // fails the future with a NullPointerException.
            JsonObject u = o.getAsJsonObject("user"), st = u.getAsJsonObject("stats");
            // The ban end time is read only when the field exists and is not JSON null; otherwise
            // the profile gets null.
            return new Profile(str(u, "id"), str(u, "tag"), str(u, "nick"), str(u, "avatar"),
                u.get("createdAt").getAsLong(), bool(u, "discord"), bool(u, "moderator"),
                st.get("posts").getAsInt(), st.get("comments").getAsInt(),
                st.get("reactions").getAsInt(), st.get("gg").getAsInt(), st.get("solved").getAsInt(),
                bool(u, "banned"),
                u.has("banUntil") && !u.get("banUntil").isJsonNull() ? u.get("banUntil").getAsLong() : null,
                str(u, "banReason"));
        });
    }

    /** Global feed filtered to one author. */
    public CompletableFuture<FeedPage> fetchAuthorFeed(String authorId, String cursor, int limit) {
        // Always queries the global space; this path records no sync clock and reads no pinned
        // posts.
        StringBuilder path = new StringBuilder("/v2/feed?space=global&limit=")
            .append(limit).append("&author=").append(authorId);
        if (cursor != null && !cursor.isEmpty()) path.append("&before=").append(cursor);
        return call("GET", path.toString(), null).thenApply(o -> {
            FeedResponse r = new FeedResponse();
            r.posts = new ArrayList<>();
            for (var e : o.getAsJsonArray("posts")) r.posts.add(toPost(e.getAsJsonObject()));
            r.nextCursor = str(o, "next");
            return new FeedPage(r, false);
        });
    }

    /**
     * Shared first-page and paging loader; sinceKey is the clock key computed by fetchFeed.
     */
    private CompletableFuture<FeedPage> loadFeed(String space, String tag, String sinceKey, String cursor, int limit,
                                                 boolean mine) {
        StringBuilder path = new StringBuilder("/v2/feed?space=").append(space)
            .append("&limit="+limit);
        // Only the hashtag is URL-encoded; the space and cursor are appended as given.
        if (tag != null) path.append("&tag=").append(java.net.URLEncoder.encode(tag, java.nio.charset.StandardCharsets.UTF_8));
        if (cursor != null && !cursor.isEmpty()) path.append("&before="+cursor);
        if (mine) path.append("&type=mine");
        // Decided before the request, so the callback knows whether this was a first-page read.
        boolean first = cursor == null || cursor.isEmpty();
        return call("GET", path.toString(), null).thenApply(o -> {
            // Only first-page reads update the clock, so loading older pages never moves the sync
            // point.
            if (first) feedSince.put(sinceKey, o.get("now").getAsLong());
            FeedResponse r = new FeedResponse();
            r.posts = new ArrayList<>();
            for (var e : o.getAsJsonArray("posts")) r.posts.add(toPost(e.getAsJsonObject()));
            r.nextCursor = str(o, "next");
            // Pinned posts, when the server sends them.
            if (o.has("pinned") && o.get("pinned").isJsonArray()) {
                // When the reply has no "pinned" array, r.pinned is left as FeedResponse sets it.
                r.pinned = new ArrayList<>();
                for (var e : o.getAsJsonArray("pinned")) r.pinned.add(toPost(e.getAsJsonObject()));
            }
            return new FeedPage(r, false);
        });
    }

    /** Top posts of the last {@code days} days, as ranked by the server. */
    public CompletableFuture<FeedPage> fetchTop(String space, int days) {
        // A single page of at most 30 posts with no cursor, so nextCursor is not set and no sync
        // clock is stored.
        String path = "/v2/feed?space=" + (space == null ? "global" : space)
            + "&sort=top&limit=30&days=" + days;
        return call("GET", path, null).thenApply(o -> {
            FeedResponse r = new FeedResponse();
            r.posts = new ArrayList<>();
            for (var e : o.getAsJsonArray("posts")) r.posts.add(toPost(e.getAsJsonObject()));
            return new FeedPage(r, false);
        });
    }

    /** Edits a post's text. */
    public CompletableFuture<Post> editPost(String postId, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        // The edited post is decoded from the reply, so callers should replace their copy with the
        // returned one.
        return call("PATCH", "/v2/posts/" + postId, body).thenApply(o -> toPost(o.getAsJsonObject("post")));
    }

    /** Edits a comment's text. */
    public CompletableFuture<Comment> editComment(String commentId, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        // Likewise, the edited comment comes back freshly decoded from the "comment" field.
        return call("PATCH", "/v2/comments/" + commentId, body).thenApply(o -> toComment(o.getAsJsonObject("comment")));
    }

    /** Votes on a poll option and applies the returned poll state to the
     *  same post instance. */
    public CompletableFuture<Post> vote(Post cached, int option) {
        JsonObject body = new JsonObject();
        body.addProperty("option", option);
        // The poll state in the reply is written into the cached Post, and that same instance is
        // returned, so every holder of it sees the new counts.
        return call("POST", "/v2/posts/" + cached.id + "/vote", body).thenApply(o -> {
            applyPoll(cached, o.getAsJsonObject("poll"));
            return cached;
        });
    }

    /** Pins or unpins a post. Returns the updated post. */
    public CompletableFuture<Post> pin(String postId, boolean pinned) {
        JsonObject body = new JsonObject();
        body.addProperty("pinned", pinned);
        // The pin state is sent as a JSON boolean, and the whole post is decoded again from the
        // reply.
        return call("POST", "/v2/posts/" + postId + "/pin", body)
            .thenApply(o -> toPost(o.getAsJsonObject("post")));
    }

    public CompletableFuture<Post> createPost(String text, PostType type) {
        // The shorter overloads fill in defaults step by step: global space, no image, no poll,
        // not NSFW, no spoiler.
        return createPost("global", text, type);
    }

    public CompletableFuture<Post> createPost(String space, String text, PostType type) {
        return createPost(space, text, type, null);
    }

    public CompletableFuture<Post> createPost(String space, String text, PostType type, String imageJpeg) {
        return createPost(space, text, type, imageJpeg, null, false, false);
    }

    public CompletableFuture<Post> createPost(String space, String text, PostType type, String imageJpeg,
                                              java.util.List<String> pollOptions) {
        return createPost(space, text, type, imageJpeg, pollOptions, false, false);
    }

    /** Full publish with optional image, poll, NSFW mark and image spoiler.
     *  @param imageJpeg base64 JPEG data, null if no image */
    public CompletableFuture<Post> createPost(String space, String text, PostType type, String imageJpeg,
                                              java.util.List<String> pollOptions, boolean nsfw,
                                              boolean imageSpoiler) {
        JsonObject body = new JsonObject();
        // The nsfw field is sent only when true, so an unmarked post omits it.
        if (nsfw) body.addProperty("nsfw", true);
        // An empty option list is treated like null, so no poll object is sent.
        if (pollOptions != null && !pollOptions.isEmpty()) {
            JsonObject poll = new JsonObject();
            JsonArray opts = new JsonArray();
            for (String o : pollOptions) opts.add(o);
            poll.add("options", opts);
            body.add("poll", poll);
        }
        // A null space is sent as "global"; a null type throws here before any request.
        body.addProperty("space", space == null ? "global" : space);
        body.addProperty("type", type.id);
        body.addProperty("text", text);
        if (imageJpeg != null) {
            JsonObject img = new JsonObject();
            img.addProperty("type", "image/jpeg");
            img.addProperty("data", imageJpeg);
            // The spoiler flag is attached only when there is an image, since it lives inside the
            // image object.
            if (imageSpoiler) img.addProperty("spoiler", true);
            body.add("image", img);
        }
        return call("POST", "/v2/posts", body).thenApply(o -> toPost(o.getAsJsonObject("post")));
    }

    /** Counts per reaction key and the caller's active reaction, if any. */
    public record ReactResult(java.util.Map<String, Integer> counts, String active) {}

    /** @param key one of the post type's reaction keys; sent as its slot index. */
    public CompletableFuture<ReactResult> toggleReaction(Post post, String key) {
        // Reaction keys come from the post's type; the server receives the key's position, not its
        // name.
        java.util.List<String> keys = post.postType().reactions();
        int slot = keys.indexOf(key);
        // An unknown key fails at once with status 400 and "bad_reaction", without contacting the
        // server.
        if (slot < 0) return CompletableFuture.failedFuture(new FeedApiException(400, "bad_reaction"));
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        return call("POST", "/v2/posts/" + post.id + "/react", body).thenApply(o -> {
            com.google.gson.JsonArray re = o.getAsJsonArray("reactions");
            java.util.Map<String, Integer> counts = new java.util.HashMap<>();
            // Only the first two keys are filled, so a type needs at least two reaction keys and
            // the reply at least two counts.
            counts.put(keys.get(0), re.get(0).getAsInt());
            counts.put(keys.get(1), re.get(1).getAsInt());
            int my = o.get("my").getAsInt();
            // A negative "my" means no active reaction; otherwise it indexes the key list, e.g. 1
            // selects the second key.
            return new ReactResult(counts, my >= 0 ? keys.get(my) : null);
        });
    }

    /** Single post by id. */
    public CompletableFuture<Post> fetchPost(String id) {
        return call("GET", "/v2/posts/" + id, null).thenApply(o -> toPost(o.getAsJsonObject("post")));
    }

    /** A page of comments; {@code notModified} means nothing changed since the last read. */
    public record CommentsPage(java.util.List<Comment> comments, String nextBefore, boolean notModified) {
        /**
         * Convenience form for ordinary pages, with notModified false.
         */
        public CommentsPage(java.util.List<Comment> comments, String nextBefore) { this(comments, nextBefore, false); }
    }

    // Server clock of each post's last comment read, used for /sync.
    private final Map<String, Long> commentSince = new ConcurrentHashMap<>();

    /**
     * Same as the full overload with fresh set to false.
     */
    public CompletableFuture<CommentsPage> fetchComments(String postId, String before) {
        return fetchComments(postId, before, false);
    }

    /** @param before cursor for older comments; null for the first page */
    public CompletableFuture<CommentsPage> fetchComments(String postId, String before, boolean fresh) {
        // A non-empty cursor means loading older comments.
        if (before != null && !before.isEmpty()) {
            // Loadmore: paginate only, never touch the sync cursor.
            return call("GET", "/v2/posts/" + postId + "/comments?before=" + before, null)
                .thenApply(o -> new CommentsPage(comments(o), str(o, "before"), false));
        }
        // First page: read the post with its comments and remember the server clock.
        return call("GET", "/v2/posts/" + postId, null).thenApply(o -> {
            // The clock is stored per post id, and each first-page read replaces the previous one,
            // so a later fetchCommentsIfCached syncs from this read.
            commentSince.put(postId, o.get("now").getAsLong());
            return new CommentsPage(comments(o), str(o, "before"), false);
        });
    }

    /** Fetches only the comments newer than the post's last read; an empty
     *  delta comes back as not modified. Without a previous read, loads the
     *  first page. */
    public CompletableFuture<CommentsPage> fetchCommentsIfCached(String postId) {
        // With no stored clock for this post, there is no delta to ask for, so the first page is
        // loaded instead.
        Long since = commentSince.get(postId);
        if (since == null) return fetchComments(postId, null, true);
        // The delta query always names the global space and filters by the post id.
        return call("GET", "/v2/sync?space=global&since=" + since + "&post=" + postId, null)
            .thenApply(s -> {
                // The clock advances before decoding, so the next sync starts from this reply even
                // when it holds no comments.
                commentSince.put(postId, s.get("now").getAsLong());
                java.util.List<Comment> fresh = new java.util.ArrayList<>();
                for (var e : s.getAsJsonArray("comments")) {
                    JsonObject c = e.getAsJsonObject();
                    // Deleted comments are dropped, so a delta made only of deletions comes back
                    // as not modified.
                    if (!bool(c, "deleted")) fresh.add(toComment(c));
                }
                // A not-modified page carries null comments and a null cursor; callers must check
                // the flag before reading the list.
                return fresh.isEmpty()
                    ? new CommentsPage(null, null, true)
                    : new CommentsPage(fresh, null, false);
            });
    }

    public CompletableFuture<Comment> createComment(String postId, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        return call("POST", "/v2/posts/" + postId + "/comments", body)
            .thenApply(o -> toComment(o.getAsJsonObject("comment")));
    }

    public CompletableFuture<Void> deletePost(String postId) {
        // The reply body is discarded; the future only tells success from failure.
        return call("DELETE", "/v2/posts/" + postId, null).thenApply(o -> null);
    }

    public CompletableFuture<Void> deleteComment(String postId, String commentId) {
        // Only the comment id goes into the path.
        return call("DELETE", "/v2/comments/" + commentId, null).thenApply(o -> null);
    }

    /** Marks a post as solved; the result carries the updated post. */
    public CompletableFuture<SolveResult> solve(String postId) {
        // Sends an empty JSON object as the body; ok is set to true only on success, and failures
        // complete the future exceptionally.
        return call("POST", "/v2/posts/" + postId + "/solve", new JsonObject()).thenApply(o -> {
            SolveResult r = new SolveResult();
            r.ok = true;
            r.post = toPost(o.getAsJsonObject("post"));
            return r;
        });
    }

    /**
     * The short constructor fills the kind, community, actor and avatar fields with null and marks
     * the notification as read.
     */
    public record Notif(String id, String postId, String postText, String author,
                        String text, String createdAt,
                        String kind, String communityId, String communityName,
                        String actorId, String actorTag, String avatar, boolean unread) {
        public Notif(String id, String postId, String postText, String author,
                     String text, String createdAt) {
            this(id, postId, postText, author, text, createdAt,
                 null, null, null, null, null, null, false);
        }
    }

    /** Notifications plus the highest id received, or null when there is none. */
    public record NotificationsResult(java.util.List<Notif> notifications, String latest) {}

    public CompletableFuture<NotificationsResult> fetchNotifications(String uuid, String after) {
        return call("GET", "/v2/notifications", null).thenApply(o -> {
            java.util.List<Notif> out = new java.util.ArrayList<>();
            // Starting at zero means only positive ids count; with no items, latest ends up null.
            long max = 0;
            for (var e : o.getAsJsonArray("items")) {
                JsonObject n = e.getAsJsonObject();
                long id = n.get("id").getAsLong();
                max = Math.max(max, id);
                JsonObject actor = n.getAsJsonObject("actor");
                String kind = str(n, "kind"), community = str(n, "communityName");
                String text = str(n, "text"), postText = str(n, "postText");
                // Known kinds are rendered from translations; others keep the server text.
                String rendered = switch (kind == null ? "" : kind) {
                    case "react" -> net.minecraft.network.chat.Component.translatable(
                            "feed.notif.react", n.get("count").getAsInt()).getString();
                    case "request" -> net.minecraft.network.chat.Component.translatable(
                            "feed.notif.request", nz(community, text)).getString();
                    case "accepted" -> net.minecraft.network.chat.Component.translatable(
                            "feed.notif.accepted", nz(community, text)).getString();
                    case "app_approved" -> net.minecraft.network.chat.Component.translatable(
                            "feed.notif.app_approved", nz(community, text)).getString();
                    case "app_rejected" -> net.minecraft.network.chat.Component.translatable(
                            "feed.notif.app_rejected", nz(text, "-")).getString();
                    default -> text;
                };
                // Without a post text, the community name serves as the title.
                if (postText == null && community != null) postText = community;
                out.add(new Notif(String.valueOf(id), str(n, "postId"), postText,
                    actorName(actor), rendered,
                    iso(n.get("updatedAt").getAsLong()),
                    kind, str(n, "communityId"), community,
                    actor == null ? null : str(actor, "id"),
                    actor == null ? null : str(actor, "tag"),
                    actor == null ? null : str(actor, "avatar"),
                    bool(n, "unread")));
            }
            return new NotificationsResult(out, max > 0 ? String.valueOf(max) : null);
        });
    }

    public record TagCount(String tag, int count) {}

    /** Always completes with an empty list. */
    public CompletableFuture<java.util.List<TagCount>> fetchTags(String q) {
        return CompletableFuture.completedFuture(java.util.List.of());
    }

    // Author data comes from the nested `author` object; the same decoding
    // is used for comments.
    private static Post toPost(JsonObject o) {
        // Fields "id", "createdAt", "comments" and "reactions" are required; others fall back to
        // null, false or zero.
        Post p = new Post();
        p.id = str(o, "id");
        p.type = str(o, "type");
        p.text = str(o, "text");
        JsonObject a = o.getAsJsonObject("author");
        p.author = actorName(a);
        // fromDiscord mirrors the author's "discord" flag; toComment stores the inverse of the
        // same flag as fromMod.
        p.fromDiscord = bool(a, "discord");
        p.uuid = str(a, "id");
        p.authorTag = str(a, "tag");
        p.avatar = str(a, "avatar");
        p.createdAt = iso(o.get("createdAt").getAsLong());
        p.commentCount = o.get("comments").getAsInt();
        // The reaction keys depend on p.type, so type must be set before this line.
        java.util.List<String> keys = p.postType().reactions();
        var re = o.getAsJsonArray("reactions");
        p.reactions.put(keys.get(0), re.get(0).getAsInt());
        p.reactions.put(keys.get(1), re.get(1).getAsInt());
        // A missing "my" becomes -1, and only 0 or 1 map to a key, so any other value means no
        // reaction.
        int my = o.has("my") ? o.get("my").getAsInt() : -1;
        p.myReaction = (my >= 0 && my < 2) ? keys.get(my) : null;
        // Tags are always an empty, immutable list here.
        p.tags = java.util.List.of();
        p.solved = bool(o, "solved");
        p.space = str(o, "space");
        // A post counts as edited when "editedAt" is present and not JSON null.
        p.edited = o.has("editedAt") && !o.get("editedAt").isJsonNull();
        p.pinned = bool(o, "pinned");
        p.nsfw = bool(o, "nsfw");
        // The poll is read only when "poll" is a JSON object; otherwise the poll fields keep their
        // defaults.
        if (o.has("poll") && o.get("poll").isJsonObject()) applyPoll(p, o.getAsJsonObject("poll"));
        JsonObject img = firstImage(o);
        if (img != null) {
            p.imageUrl = str(img, "url");
            // A missing width or height becomes 0.
            p.imageW = img.has("w") ? img.get("w").getAsInt() : 0;
            p.imageH = img.has("h") ? img.get("h").getAsInt() : 0;
            p.imageSpoiler = bool(img, "spoiler");
        }
        return p;
    }

    private static void applyPoll(Post p, JsonObject poll) {
        java.util.List<String> opts = new java.util.ArrayList<>();
        // Option order defines the indices used by vote counts and by pollMy.
        for (var e : poll.getAsJsonArray("options")) opts.add(e.getAsString());
        JsonArray v = poll.getAsJsonArray("votes");
        int[] counts = new int[opts.size()];
        // Counts line up with options by index; a short votes array leaves zeros and extra entries
        // are ignored, e.g. three options with votes [4,1] give [4,1,0].
        for (int i = 0; i < counts.length && i < v.size(); i++) counts[i] = v.get(i).getAsInt();
        p.pollOptions = opts;
        p.pollVotes = counts;
        // A missing "my" becomes -1, meaning no vote.
        p.pollMy = poll.has("my") ? poll.get("my").getAsInt() : -1;
    }

    private static java.util.List<Comment> comments(JsonObject o) {
        java.util.List<Comment> out = new java.util.ArrayList<>();
        // Every element of "comments" is decoded, including ones marked deleted; only the sync
        // path filters those.
        for (var e : o.getAsJsonArray("comments")) out.add(toComment(e.getAsJsonObject()));
        return out;
    }

    private static Comment toComment(JsonObject o) {
        Comment c = new Comment();
        c.id = str(o, "id");
        c.text = str(o, "text");
        JsonObject a = o.getAsJsonObject("author");
        c.author = actorName(a);
        // fromMod is true exactly when the author's "discord" flag is absent or false.
        c.fromMod = !bool(a, "discord");
        c.authorId = str(a, "id");
        c.authorTag = str(a, "tag");
        c.avatar = str(a, "avatar");
        c.createdAt = iso(o.get("createdAt").getAsLong());
        c.edited = o.has("editedAt") && !o.get("editedAt").isJsonNull();
        JsonObject img = firstImage(o);
        if (img != null) {
            c.imageUrl = str(img, "url");
            c.imageW = img.has("w") ? img.get("w").getAsInt() : 0;
            c.imageH = img.has("h") ? img.get("h").getAsInt() : 0;
            c.imageSpoiler = bool(img, "spoiler");
        }
        return c;
    }

    /** First entry of the image array, or null. */
    private static JsonObject firstImage(JsonObject o) {
        // The image field is expected to be an array; only its first element is used, and a
        // non-object first element yields null.
        if (o.has("image") && o.get("image").isJsonArray()) {
            var arr = o.get("image").getAsJsonArray();
            if (!arr.isEmpty()) {
                JsonElement e = arr.get(0);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            }
        }
        return null;
    }

    // Display name of an author object, "?" when missing.
    private static String actorName(JsonObject a) {
        // A missing author or an empty or missing nick gives "?".
        if (a == null) return "?";
        String nick = str(a, "nick");
        return nick != null && !nick.isEmpty() ? nick : "?";
    }

    /**
     * Returns s unless it is null or empty; then def, or "" when def is also null.
     */
    private static String nz(String s, String def) { return (s == null || s.isEmpty()) ? (def == null ? "" : def) : s; }

    /**
     * Epoch milliseconds become an ISO-8601 UTC string through Instant.toString.
     */
    private static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }


    private static String str(JsonObject o, String k) {
        // Missing keys, JSON null, objects and arrays give null; numbers and booleans come back as
        // their string form.
        return (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) ? null : o.get(k).getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        // False for a null object, a missing key or a non-primitive value; otherwise Gson's
        // getAsBoolean decides.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    /** Unwraps a failure to the FeedApiException callers see. */
    public static FeedApiException unwrap(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && !(c instanceof FeedApiException)) c = c.getCause();
        return c instanceof FeedApiException fae ? fae : new FeedApiException(c);
    }
}
