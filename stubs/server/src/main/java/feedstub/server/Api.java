// Stand-in of the feed's backend: the /v2 JSON API (accounts, feed, posts, comments,
// notifications, communities, moderation) over the in-memory Store.
package feedstub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import feedstub.server.Store.Account;
import feedstub.server.Store.Application;
import feedstub.server.Store.Code;
import feedstub.server.Store.Comment;
import feedstub.server.Store.Community;
import feedstub.server.Store.Flow;
import feedstub.server.Store.Member;
import feedstub.server.Store.Notification;
import feedstub.server.Store.Post;
import feedstub.server.Store.Report;
import feedstub.server.Store.Target;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Api {
    static final long TAG_COOLDOWN = 30 * Store.DAY;
    static final int MAX_MEMBERS = 500, MAX_NOTIFICATIONS = 100, COMMENT_PAGE = 20, MAX_IMAGE = 1_400_000;
    static final List<String> TYPES = List.of("rip", "help", "gg", "talk");
    private static final Set<String> RESERVED = Set.of(
        "admin", "administrator", "mod", "moderator", "moderators", "minefeed", "support", "system", "staff",
        "official", "owner", "root", "server", "help", "everyone", "here", "null", "undefined", "discord",
        "mojang", "minecraft", "notch");
    /** The client's own pattern for mentions, hashtags and coordinates (TagText). */
    private static final Pattern TAG_PATTERN = Pattern.compile(
        "@[A-Za-z0-9_.]{2,32}"
            + "|(?<![\\p{L}\\p{N}_&#/])#[\\p{L}\\p{N}_]{2,32}(?![\\p{L}\\p{N}_])"
            + "|\\[-?\\d{1,8} -?\\d{1,4} -?\\d{1,8}(?: (?:nether|end))?]",
        Pattern.UNICODE_CHARACTER_CLASS);
    private static final Pattern SPOILER = Pattern.compile("\\|\\|(.+?)\\|\\|");

    /** An error answer: {@code {"error", "code", ...extra}}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final JsonObject extra = new JsonObject();

        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }

        Fail with(String k, Object v) { extra.add(k, json(v)); return this; }
    }

    /** One request: method, the path segments after {@code /v2}, query, body, Bearer key, Host. */
    record Req(String method, String[] seg, Map<String, String> query, JsonObject body, String key, String host) {
        boolean at(String m, String... parts) {
            if (!method.equals(m) || seg.length != parts.length) return false;
            for (int i = 0; i < parts.length; i++) if (!parts[i].equals("*") && !parts[i].equals(seg[i])) return false;
            return true;
        }

        String q(String k) { return query.get(k); }
    }

    final Store s;

    Api(Store s) { this.s = s; }

    // =============================================================================== routing

    JsonObject handle(Req r) {
        String[] g = r.seg;
        if (r.at("GET", "meta")) return obj("api", 2, "minClient", s.minClient, "latestClient", s.latestClient,
            "downloadUrl", "https://" + r.host + "/download", "discordUrl", "https://" + r.host + "/discord");
        if (r.at("GET", "tags", "check")) return tagCheck(r);
        if (r.at("POST", "auth", "register")) return register(r);
        if (r.at("POST", "auth", "recover")) return recover(r);
        if (r.at("POST", "discord", "start")) return discordStart(r);
        if (r.at("POST", "discord", "poll")) return discordPoll(r);
        Account me = me(r);
        if (r.at("GET", "me")) return obj("account", account(me));
        if (r.at("PATCH", "me")) return patchMe(me, r.body);
        if (r.at("POST", "me", "tag")) return setTag(me, r.body);
        if (r.at("POST", "me", "recovery")) return obj("recoveryCode", s.newRecovery(me));
        if (r.at("DELETE", "me", "lost-tag")) { me.lostTag = null; return obj("account", account(me)); }
        if (r.at("DELETE", "me", "discord")) return unlink(me);
        if (r.at("POST", "auth", "logout")) { s.keys.remove(r.key); return obj("ok", true); }
        if (r.at("GET", "feed")) return feed(me, r);
        if (r.at("GET", "sync")) return sync(me, r);
        if (r.at("GET", "hashtags")) return hashtags(me, r);
        if (r.at("GET", "users")) return users(r.q("q"));
        if (r.at("GET", "users", "*")) return profile(user(g[1]));
        if (r.at("POST", "users", "*", "ban")) return ban(me, user(g[1]), r.body);
        if (r.at("DELETE", "users", "*", "ban")) return unban(me, user(g[1]));
        if (r.at("POST", "posts")) return createPost(me, r.body);
        if (r.at("GET", "posts", "*")) return postPage(me, g[1]);
        if (r.at("GET", "posts", "*", "comments")) return olderComments(me, g[1], r.q("before"));
        if (r.at("POST", "posts", "*", "comments")) return createComment(me, g[1], r.body);
        if (r.at("PATCH", "posts", "*")) return editPost(me, g[1], r.body);
        if (r.at("DELETE", "posts", "*")) return deletePost(me, g[1]);
        if (r.at("POST", "posts", "*", "react")) return react(me, g[1], r.body);
        if (r.at("POST", "posts", "*", "vote")) return vote(me, g[1], r.body);
        if (r.at("POST", "posts", "*", "pin")) return pin(me, g[1], r.body);
        if (r.at("POST", "posts", "*", "solve")) return solve(me, g[1]);
        if (r.at("PATCH", "comments", "*")) return editComment(me, g[1], r.body);
        if (r.at("DELETE", "comments", "*")) return deleteComment(me, g[1]);
        if (r.at("GET", "notifications")) return notifications(me);
        if (r.at("GET", "communities")) return communities(me);
        if (r.at("POST", "communities", "applications")) return apply(me, r.body);
        if (r.at("PATCH", "communities", "*")) return patchCommunity(me, community(g[1]), r.body);
        if (r.at("DELETE", "communities", "*")) return deleteCommunity(me, community(g[1]));
        if (r.at("POST", "communities", "*", "leave")) return leave(me, community(g[1]));
        if (r.at("POST", "join")) return join(me, r.body);
        if (r.at("GET", "communities", "*", "codes")) return codes(me, community(g[1]));
        if (r.at("POST", "communities", "*", "codes")) return createCode(me, community(g[1]), r.body);
        if (r.at("PATCH", "communities", "*", "codes", "*")) return updateCode(me, community(g[1]), g[3], r.body);
        if (r.at("DELETE", "communities", "*", "codes", "*")) return revokeCode(me, community(g[1]), g[3]);
        if (r.at("GET", "communities", "*", "members")) return members(me, community(g[1]));
        if (r.at("PATCH", "communities", "*", "members", "*")) return setRole(me, community(g[1]), g[3], r.body);
        if (r.at("DELETE", "communities", "*", "members", "*")) return kick(me, community(g[1]), g[3], "1".equals(r.q("ban")));
        if (r.at("GET", "communities", "*", "requests")) return requests(me, community(g[1]));
        if (r.at("POST", "communities", "*", "requests", "*")) return decide(me, community(g[1]), g[3], r.body);
        if (r.at("POST", "reports")) return report(me, r.body);
        if (r.at("GET", "reports")) return reportQueue(me);
        if (r.at("POST", "reports", "*", "resolve")) return resolve(me, g[1], r.body);
        throw new Fail(404, "not_found", "No such endpoint.");
    }

    // =============================================================================== auth and accounts

    Account me(Req r) {
        Account a = optMe(r);
        if (a == null) throw new Fail(401, "bad_auth", "Your session is no longer valid. Please sign in again.");
        return a;
    }

    Account optMe(Req r) {
        String id = r.key == null ? null : s.keys.get(r.key);
        return id == null ? null : s.accounts.get(id);
    }

    void notBanned(Account a) {
        long now = System.currentTimeMillis();
        if (a.banned && !a.bannedNow(now)) unbanAccount(a);
        if (a.bannedNow(now)) throw new Fail(403, "banned", "You are banned.")
            .with("until", a.banUntil).with("reason", a.banReason);
    }

    static String normalizeTag(String raw) {
        String t = raw == null ? "" : raw.trim();
        if (t.startsWith("@")) t = t.substring(1);
        return t.toLowerCase(Locale.ROOT);
    }

    /** Why a normalised tag is unusable, or null (the client's TagRules). */
    static String tagProblem(String t) {
        if (t.length() < 2 || t.length() > 32) return "A tag has 2 to 32 characters.";
        if (!t.matches("[a-z0-9_.]+")) return "A tag may hold only a-z, 0-9, _ and dots.";
        if (t.contains("..")) return "A tag may not hold two dots in a row.";
        if (RESERVED.contains(t) || t.startsWith("minefeed") || t.startsWith("admin")) return "This tag is reserved.";
        return null;
    }

    static String validTag(String t) {
        String why = tagProblem(t);
        if (why != null) throw new Fail(400, "bad_tag", why);
        return t;
    }

    static String cleanNick(String raw) {
        if (raw == null) return "";
        String n = raw.replaceAll("§.", "")
            .replaceAll("[\\u0000-\\u001f\\u007f-\\u009f\\u00a7\\u200b-\\u200f\\u2028-\\u202e\\u2060-\\u206f\\ufeff]", "");
        n = n.replaceAll("\\s+", " ").trim();
        int len = n.codePointCount(0, n.length());
        if (len < 1 || len > 32) throw new Fail(400, "bad_nick", "A nick has 1 to 32 characters.");
        return n;
    }

    JsonObject account(Account a) {
        return obj("id", a.id, "tag", a.tag, "nick", a.nick, "createdAt", a.createdAt, "tagProtected", a.linked(),
            "discordLinked", a.linked(), "canChangeTagAt", a.canChangeTagAt, "discordUsername", a.discordName,
            "lostTag", a.lostTag, "claimableTag", a.claimableTag, "avatarChoice", a.avatarChoice,
            "avatar", a.avatar(), "skin", a.skin, "hasDiscordAvatar", a.discordHash != null, "showNsfw", a.showNsfw);
    }

    JsonObject session(Account a, String key, String recovery) {
        return obj("account", account(a), "key", key, "recoveryCode", recovery);
    }

    JsonObject tagCheck(Req r) {
        String t = normalizeTag(r.q("tag"));
        JsonObject o = obj("tag", t, "available", false, "reason", null, "claim", false, "protected", false);
        String why = tagProblem(t);
        if (why != null) { o.addProperty("reason", why); return o; }
        Account me = optMe(r), holder = s.byTag(t);
        boolean claim = me != null && t.equals(me.claimableTag);
        if (holder == null || holder == me) {
            o.addProperty("available", true);
            o.addProperty("claim", claim && holder == null);
        } else if (holder.linked()) {
            o.addProperty("protected", true);
        } else if (claim) {
            o.addProperty("available", true);
            o.addProperty("claim", true);
        } else {
            o.addProperty("reason", "Tag is already taken");
        }
        return o;
    }

    /** The errors of taking a tag someone else holds. */
    void tagFree(Account holder, Account me) {
        if (holder == null || holder == me) return;
        if (holder.linked()) throw new Fail(409, "tag_protected", "This tag is protected.");
        throw new Fail(409, "tag_taken", "Tag is already taken");
    }

    JsonObject register(Req r) {
        String t = validTag(normalizeTag(str(r.body, "tag")));
        tagFree(s.byTag(t), null);
        String nick = cleanNick(str(r.body, "nick"));
        Account a = new Account(s.newAccountId(), System.currentTimeMillis());
        a.tag = t;
        a.nick = nick;
        s.accounts.put(a.id, a);
        return session(a, s.newKey(a), s.newRecovery(a));
    }

    JsonObject recover(Req r) {
        String code = str(r.body, "recoveryCode");
        String plain = code == null ? "" : code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        for (Account a : s.accounts.values()) {
            if (plain.length() == 20 && plain.equals(a.recovery)) return session(a, s.newKey(a), s.newRecovery(a));
        }
        throw new Fail(400, "bad_code", "This recovery code is not valid.");
    }

    JsonObject patchMe(Account me, JsonObject b) {
        if (b.has("nick")) me.nick = cleanNick(str(b, "nick"));
        if (b.has("skin")) {
            String skin = str(b, "skin");
            if (skin == null || !skin.matches("[A-Za-z0-9_-]{3,36}")) throw new Fail(400, "bad_request", "Bad skin id.");
            me.skin = skin;
        }
        if (b.has("showNsfw")) {
            boolean on = bool(b, "showNsfw");
            if (!on && me.showNsfw) {
                for (Community c : s.communities.values()) {
                    if (c.nsfw && c.members.containsKey(me.id))
                        throw new Fail(409, "nsfw_locked", "You are in an 18+ community.");
                }
            }
            me.showNsfw = on;
        }
        if (b.has("avatar")) {
            String choice = str(b, "avatar");
            if (!List.of("skin", "discord", "none").contains(choice)
                || "discord".equals(choice) && me.discordHash == null)
                throw new Fail(400, "bad_avatar", "This avatar can't be chosen.");
            me.avatarChoice = choice;
        }
        return obj("account", account(me));
    }

    JsonObject setTag(Account me, JsonObject b) {
        String t = validTag(normalizeTag(str(b, "tag")));
        if (t.equals(me.tag)) return obj("account", account(me));
        Account holder = s.byTag(t);
        boolean claim = t.equals(me.claimableTag);
        if (holder != null && holder.linked()) throw new Fail(409, "tag_protected", "This tag is protected.");
        if (!claim) {
            tagFree(holder, me);
            long now = System.currentTimeMillis();
            if (me.canChangeTagAt != null && me.canChangeTagAt > now)
                throw new Fail(409, "tag_cooldown", "You can't change your tag yet.").with("canChangeTagAt", me.canChangeTagAt);
        }
        if (holder != null) {
            holder.lostTag = t;
            holder.tag = spareTag(t);
        }
        me.tag = t;
        me.claimableTag = null;
        me.canChangeTagAt = System.currentTimeMillis() + TAG_COOLDOWN;
        return obj("account", account(me));
    }

    /** A free tag made from {@code base} for an account that lost it. */
    String spareTag(String base) {
        String b = base.length() > 27 ? base.substring(0, 27) : base;
        String t;
        do t = b + "_" + s.chars("0123456789", 4); while (s.byTag(t) != null);
        return t;
    }

    JsonObject unlink(Account me) {
        if (!me.linked()) throw new Fail(400, "not_linked", "Discord is not linked.");
        me.discordId = me.discordName = me.discordHash = null;
        me.claimableTag = null;
        if ("discord".equals(me.avatarChoice)) me.avatarChoice = "skin";
        return obj("account", account(me));
    }

    // --- Discord flows

    JsonObject discordStart(Req r) {
        String kind = str(r.body, "kind");
        if (!"login".equals(kind) && !"link".equals(kind)) throw new Fail(400, "bad_request", "Unknown flow kind.");
        Account me = "link".equals(kind) ? me(r) : null;
        Flow f = new Flow("st_" + s.token(12), "ps_" + s.token(18), kind, me == null ? null : me.id,
            System.currentTimeMillis() + 10 * 60_000L);
        s.flows.put(f.state, f);
        return obj("state", f.state, "pollSecret", f.secret,
            "url", "https://" + r.host + "/discord/authorize?flow=" + f.state, "expiresAt", f.expiresAt);
    }

    JsonObject discordPoll(Req r) {
        Flow f = s.flows.get(String.valueOf(str(r.body, "state")));
        if (f == null || !f.secret.equals(str(r.body, "pollSecret")))
            throw new Fail(404, "flow_not_found", "This sign-in has expired.");
        if (f.status == null) {
            if (f.expiresAt > System.currentTimeMillis()) return obj("status", "pending", "kind", f.kind);
            s.flows.remove(f.state);
            return obj("status", "error", "kind", f.kind, "code", "expired", "error", "This sign-in has expired.");
        }
        s.flows.remove(f.state);
        if (!"done".equals(f.status)) return obj("status", "error", "kind", f.kind, "code", f.code, "error", f.error);
        JsonObject o = obj("status", "done", "kind", f.kind, "account", account(s.accounts.get(f.resultAccount)));
        if (f.key != null) o.addProperty("key", f.key);
        return o;
    }

    /** The consent page: completes the flow as Discord user {@code user}, or denies it. */
    String authorize(String state, String user, boolean deny) {
        Flow f = state == null ? null : s.flows.get(state);
        if (f == null) return "Unknown or finished sign-in.";
        if (f.status != null) return "This sign-in was already answered.";
        if (f.expiresAt <= System.currentTimeMillis()) return "This sign-in has expired.";
        if (deny) return fail(f, "denied", "You refused the sign-in.");
        if (user == null || user.isBlank()) return null;
        String name = user.trim();
        String id = discordId(name), hash = hex(digest("MD5", name)).substring(0, 32);
        Account a;
        if ("login".equals(f.kind)) {
            a = s.byDiscord(id);
            if (a == null) return fail(f, "not_linked", "No account is linked to this Discord user.");
            f.key = s.newKey(a);
        } else {
            a = s.accounts.get(f.accountId);
            if (a == null) return fail(f, "discord_failed", "The account is gone.");
            Account other = s.byDiscord(id);
            if (other != null && other != a) return fail(f, "discord_taken", "This Discord user is linked to another account.");
            a.discordId = id;
            a.discordName = name;
            a.discordHash = hash;
            String t = normalizeTag(name);
            Account holder = s.byTag(t);
            a.claimableTag = !t.equals(a.tag) && tagProblem(t) == null && (holder == null || !holder.linked()) ? t : null;
        }
        f.status = "done";
        f.resultAccount = a.id;
        return "Authorized as Discord user " + name + " (" + f.kind + "). Return to the game.";
    }

    private static String fail(Flow f, String code, String error) {
        f.status = "error";
        f.code = code;
        f.error = error;
        return error;
    }

    /** A Discord user id (18 digits) derived from the name, so a name is always the same user. */
    static String discordId(String name) {
        byte[] d = digest("SHA-256", "discord:" + name);
        long v = 0;
        for (int i = 0; i < 8; i++) v = v << 8 | (d[i] & 0xff);
        return String.valueOf(100_000_000_000_000_000L + Math.floorMod(v, 800_000_000_000_000_000L));
    }

    static byte[] digest(String alg, String text) {
        try {
            return MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // =============================================================================== visibility

    Community community(String id) {
        Community c = s.communities.get(id);
        if (c == null) throw new Fail(404, "not_found", "This community does not exist.");
        return c;
    }

    /** Throws unless {@code me} may read {@code space}. */
    void checkSpace(Account me, String space) {
        if ("global".equals(space)) return;
        Community c = community(space);
        if (!c.members.containsKey(me.id)) throw new Fail(403, "not_member", "You are not a member of this community.");
        if (c.nsfw && !me.showNsfw) throw new Fail(403, "need_18", "This community is 18+.");
    }

    boolean nsfw(Post p) {
        Community c = s.communities.get(p.space);
        return p.nsfw || c != null && c.nsfw;
    }

    boolean canSee(Account me, Post p) {
        if (p.deleted) return false;
        if (!"global".equals(p.space)) {
            Community c = s.communities.get(p.space);
            if (c == null || !c.members.containsKey(me.id) || c.nsfw && !me.showNsfw) return false;
        }
        return !nsfw(p) || me.showNsfw || p.authorId.equals(me.id);
    }

    Post post(Account me, String id) {
        Post p = id != null && id.matches("\\d{1,18}") ? s.posts.get(Long.parseLong(id)) : null;
        if (p == null || p.deleted) throw new Fail(404, "not_found", "This post does not exist.");
        checkSpace(me, p.space);
        if (nsfw(p) && !me.showNsfw && !p.authorId.equals(me.id)) throw new Fail(403, "nsfw_off", "This post is 18+.");
        return p;
    }

    Comment comment(String id) {
        Comment c = id != null && id.matches("\\d{1,18}") ? s.comments.get(Long.parseLong(id)) : null;
        if (c == null || c.deleted) throw new Fail(404, "not_found", "This comment does not exist.");
        return c;
    }

    /** Server moderator, or owner/mod of the community {@code space}. */
    boolean canModerate(Account me, String space) {
        if (me.moderator) return true;
        Community c = s.communities.get(space);
        return c != null && c.isMod(me.id);
    }

    static Fail forbidden() { return new Fail(403, "forbidden", "You are not allowed to do this."); }

    // =============================================================================== posts

    JsonObject author(String id) {
        Account a = s.accounts.get(id);
        if (a == null) return null;
        JsonObject o = obj("id", a.id, "tag", a.tag, "nick", a.nick);
        if (a.avatar() != null) o.addProperty("avatar", a.avatar());
        return o;
    }

    JsonObject card(Account a) {
        return obj("id", a.id, "tag", a.tag, "nick", a.nick, "avatar", a.avatar());
    }

    int[] reactions(Post p) {
        int[] n = new int[2];
        for (int slot : p.reactions.values()) n[slot]++;
        return n;
    }

    JsonObject poll(Post p, Account me) {
        int[] votes = new int[p.pollOptions.size()];
        for (int v : p.votes.values()) votes[v]++;
        JsonArray va = new JsonArray();
        for (int v : votes) va.add(v);
        return obj("options", p.pollOptions, "votes", va, "my", p.votes.getOrDefault(me.id, -1));
    }

    JsonObject post(Post p, Account me) {
        int[] re = reactions(p);
        JsonArray ra = new JsonArray();
        ra.add(re[0]);
        ra.add(re[1]);
        JsonObject o = obj("id", String.valueOf(p.id), "type", p.type, "text", p.text, "space", p.space);
        JsonObject a = author(p.authorId);
        if (a != null) o.add("author", a);
        o.add("createdAt", json(p.createdAt));
        o.add("editedAt", json(p.editedAt));
        o.addProperty("comments", p.comments);
        o.add("reactions", ra);
        o.addProperty("my", p.reactions.getOrDefault(me.id, -1));
        o.addProperty("solved", p.solved);
        o.addProperty("pinned", p.pinned);
        o.addProperty("nsfw", nsfw(p));
        if (p.pollOptions != null) o.add("poll", poll(p, me));
        if (p.image != null) {
            JsonArray im = new JsonArray();
            im.add(obj("url", p.image.url(), "w", p.image.w(), "h", p.image.h(), "spoiler", p.image.spoiler()));
            o.add("image", im);
        }
        return o;
    }

    JsonArray posts(Collection<Post> list, Account me) {
        JsonArray a = new JsonArray();
        for (Post p : list) a.add(post(p, me));
        return a;
    }

    JsonObject feed(Account me, Req r) {
        String space = r.q("space") == null ? "global" : r.q("space");
        checkSpace(me, space);
        int limit = Math.max(1, Math.min(50, intQ(r.q("limit"), 20)));
        if ("top".equals(r.q("sort"))) {
            long from = System.currentTimeMillis() - Math.max(1, Math.min(30, intQ(r.q("days"), 7))) * Store.DAY;
            List<Post> top = new ArrayList<>();
            for (Post p : s.posts.descendingMap().values())
                if (p.space.equals(space) && p.createdAt >= from && canSee(me, p)) top.add(p);
            top.sort(Comparator.comparingInt((Post p) -> -(p.reactions.size() + p.comments)).thenComparing(p -> -p.id));
            return obj("posts", posts(top.subList(0, Math.min(top.size(), Math.min(limit, 30))), me));
        }
        String before = r.q("before"), author = r.q("author");
        String tag = r.q("tag") == null ? null : normalizeHashtag(r.q("tag"));
        boolean mine = "mine".equals(r.q("type")), filtered = r.q("tag") != null || mine || author != null;
        long below = before != null && before.matches("\\d{1,18}") ? Long.parseLong(before) : Long.MAX_VALUE;
        List<Post> page = new ArrayList<>();
        String next = null;
        for (Post p : s.posts.headMap(below).descendingMap().values()) {
            if (!p.space.equals(space) || !canSee(me, p)) continue;
            if (mine && !p.authorId.equals(me.id) || author != null && !p.authorId.equals(author)) continue;
            if (r.q("tag") != null && (tag == null || !hashtags(p.text).contains(tag))) continue;
            if (page.size() == limit) { next = String.valueOf(page.get(limit - 1).id); break; }
            page.add(p);
        }
        JsonObject o = obj("posts", posts(page, me), "next", next);
        if (before == null) {
            o.addProperty("now", s.clock());
            if (!filtered) {
                List<Post> pins = new ArrayList<>();
                for (Post p : s.posts.values()) if (p.pinned && p.space.equals(space) && canSee(me, p)) pins.add(p);
                pins.sort(Comparator.comparingLong((Post p) -> -p.pinnedAt));
                o.add("pinned", posts(pins, me));
                Community c = s.communities.get(space);
                if (c != null) c.readUpTo.put(me.id, s.maxPostId());
            }
        }
        return o;
    }

    JsonObject sync(Account me, Req r) {
        long since = longQ(r.q("since"));
        long now = s.clock();
        if (r.q("post") != null) {
            Post p = post(me, r.q("post"));
            JsonArray cs = new JsonArray();
            if (since <= now) {
                for (Comment c : s.comments.values()) {
                    if (c.postId != p.id || c.stamp <= since) continue;
                    cs.add(c.deleted ? obj("id", String.valueOf(c.id), "deleted", true) : comment(c));
                }
            }
            return obj("now", now, "comments", cs);
        }
        String space = r.q("space") == null ? "global" : r.q("space");
        checkSpace(me, space);
        boolean reset = since > now || since < s.startStamp;
        JsonArray ps = new JsonArray();
        if (!reset) {
            for (Post p : s.posts.values()) {
                if (!p.space.equals(space) || p.stamp <= since) continue;
                if (p.deleted) ps.add(obj("id", String.valueOf(p.id), "deleted", true));
                else if (canSee(me, p)) ps.add(post(p, me));
            }
        }
        return obj("now", now, "reset", reset, "posts", ps);
    }

    JsonObject hashtags(Account me, Req r) {
        String space = r.q("space") == null ? "global" : r.q("space");
        checkSpace(me, space);
        String q = r.q("q") == null ? "" : r.q("q").trim();
        if (q.startsWith("#")) q = q.substring(1);
        q = q.toLowerCase(Locale.ROOT).replace('ё', 'е');
        Map<String, Integer> counts = new java.util.HashMap<>();
        for (Post p : s.posts.values()) {
            if (!p.space.equals(space) || !canSee(me, p)) continue;
            for (String t : hashtags(p.text)) if (t.startsWith(q)) counts.merge(t, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonArray a = new JsonArray();
        for (var e : list.subList(0, Math.min(20, list.size()))) a.add(obj("tag", e.getKey(), "posts", e.getValue()));
        return obj("tags", a);
    }

    /** Mentions ({@code @tag}) and hashtags outside spoilers, as the client finds them. */
    static List<String> tags(String text, boolean mentions) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            Matcher sp = SPOILER.matcher(line);
            int last = 0;
            List<String> parts = new ArrayList<>();
            while (sp.find()) { parts.add(line.substring(last, sp.start())); last = sp.end(); }
            parts.add(line.substring(last));
            for (String part : parts) {
                Matcher m = TAG_PATTERN.matcher(part);
                while (m.find()) {
                    String g = m.group();
                    if (mentions && g.startsWith("@")) out.add(g.substring(1).replaceAll("\\.+$", "").toLowerCase(Locale.ROOT));
                    else if (!mentions && g.startsWith("#") && normalizeHashtag(g) != null) out.add(normalizeHashtag(g));
                }
            }
        }
        return new ArrayList<>(out);
    }

    static List<String> hashtags(String text) { return tags(text, false); }

    /** The client's hashtag rule: no {@code #}, lower case, ё→е, 2..32 chars, at least one letter. */
    static String normalizeHashtag(String raw) {
        String t = raw.trim();
        if (t.startsWith("#")) t = t.substring(1);
        t = t.toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (t.length() < 2 || t.length() > 32) return null;
        boolean letter = false;
        for (char c : t.toCharArray()) {
            if (Character.isLetter(c)) letter = true;
            else if (!Character.isDigit(c) && c != '_') return null;
        }
        return letter ? t : null;
    }

    /** Sends {@code mention} to each tag newly mentioned in {@code text}, skipping {@code skip}. */
    void mentions(Account actor, Post p, String text, String oldText, Set<String> skip) {
        List<String> before = tags(oldText, true);
        for (String t : tags(text, true)) {
            Account to = s.byTag(t);
            if (to == null || before.contains(t) || skip.contains(to.id) || !canSee(to, p)) continue;
            skip.add(to.id);
            Notification n = notify(to, "mention", actor, p);
            if (n != null) n.text = text;
        }
    }

    JsonObject createPost(Account me, JsonObject b) {
        notBanned(me);
        String space = str(b, "space") == null ? "global" : str(b, "space");
        checkSpace(me, space);
        String type = str(b, "type") == null ? "talk" : str(b, "type").toLowerCase(Locale.ROOT);
        if (!TYPES.contains(type)) throw new Fail(400, "bad_request", "Unknown post type.");
        String text = str(b, "text") == null ? "" : str(b, "text").trim();
        if (text.length() > 500) throw new Fail(400, "too_long", "A post has at most 500 characters.");
        JsonObject img = b.has("image") && b.get("image").isJsonObject() ? b.getAsJsonObject("image") : null;
        if (text.isEmpty() && img == null) throw new Fail(400, "bad_request", "The post is empty.");
        Community c = s.communities.get(space);
        boolean nsfw = bool(b, "nsfw");
        if (nsfw && c != null && !c.nsfw) throw new Fail(400, "community_not_18", "This community is not 18+.");
        if (nsfw && !me.showNsfw) throw new Fail(403, "nsfw_off", "Turn on 18+ content first.");
        List<String> options = null;
        if (b.has("poll") && b.get("poll").isJsonObject()) {
            options = new ArrayList<>();
            Set<String> seen = new java.util.HashSet<>();
            JsonElement oe = b.getAsJsonObject("poll").get("options");
            if (oe == null || !oe.isJsonArray()) throw new Fail(400, "bad_request", "A poll needs options.");
            for (JsonElement e : oe.getAsJsonArray()) {
                String o = e.isJsonPrimitive() ? e.getAsString().trim() : "";
                if (o.isEmpty() || o.length() > 40 || !seen.add(o.toLowerCase(Locale.ROOT)))
                    throw new Fail(400, "bad_request", "Poll options are 1 to 40 characters and all different.");
                options.add(o);
            }
            if (options.size() < 2 || options.size() > 4) throw new Fail(400, "bad_request", "A poll has 2 to 4 options.");
        }
        long now = System.currentTimeMillis();
        Post p = new Post(s.nextPostId(), type, space, me.id, now);
        p.text = text;
        p.nsfw = nsfw || c != null && c.nsfw;
        p.pollOptions = options;
        if (img != null) p.image = upload(p.id, img);
        p.stamp = s.stamp();
        s.posts.put(p.id, p);
        mentions(me, p, text, null, new java.util.HashSet<>());
        return obj("post", post(p, me));
    }

    /** Stores an uploaded image and gives its CDN address and size. */
    Store.Image upload(long postId, JsonObject img) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(String.valueOf(str(img, "data")).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "bad_image", "The image is not base64.");
        }
        if (data.length > MAX_IMAGE) throw new Fail(413, "too_large", "The image is too large.");
        BufferedImage bi;
        try {
            bi = ImageIO.read(new ByteArrayInputStream(data));
        } catch (java.io.IOException e) {
            bi = null;
        }
        if (bi == null) throw new Fail(400, "bad_image", "The image can't be read.");
        String type = str(img, "type");
        if (type == null || !type.startsWith("image/")) type = "image/jpeg";
        String ext = type.equals("image/jpeg") ? "jpg" : type.substring(6).replaceAll("[^a-z0-9]", "");
        String path = "/attachments/" + postId + "/" + s.stamp() + "/image." + ext;
        s.files.put(path, new Store.Blob(type, data));
        return new Store.Image("https://cdn.discordapp.com" + path, bi.getWidth(), bi.getHeight(), bool(img, "spoiler"));
    }

    JsonObject comment(Comment c) {
        JsonObject o = obj("id", String.valueOf(c.id), "text", c.text);
        JsonObject a = author(c.authorId);
        if (a != null) o.add("author", a);
        o.addProperty("createdAt", c.createdAt);
        o.add("editedAt", json(c.editedAt));
        return o;
    }

    /** The newest {@link #COMMENT_PAGE} live comments of {@code p} below {@code below}, oldest first. */
    JsonObject commentPage(Post p, long below) {
        List<Comment> page = new ArrayList<>();
        String before = null;
        for (Comment c : s.comments.headMap(below).descendingMap().values()) {
            if (c.postId != p.id || c.deleted) continue;
            if (page.size() == COMMENT_PAGE) { before = String.valueOf(page.get(COMMENT_PAGE - 1).id); break; }
            page.add(c);
        }
        JsonArray a = new JsonArray();
        for (int i = page.size() - 1; i >= 0; i--) a.add(comment(page.get(i)));
        return obj("comments", a, "before", before);
    }

    JsonObject postPage(Account me, String id) {
        Post p = post(me, id);
        JsonObject o = commentPage(p, Long.MAX_VALUE);
        o.add("post", post(p, me));
        o.addProperty("now", s.clock());
        return o;
    }

    JsonObject olderComments(Account me, String id, String before) {
        Post p = post(me, id);
        return commentPage(p, before != null && before.matches("\\d{1,18}") ? Long.parseLong(before) : Long.MAX_VALUE);
    }

    static String commentText(JsonObject b) {
        String t = str(b, "text") == null ? "" : str(b, "text").trim();
        if (t.isEmpty() || t.length() > 300) throw new Fail(400, "bad_request", "A comment has 1 to 300 characters.");
        return t;
    }

    JsonObject createComment(Account me, String postId, JsonObject b) {
        notBanned(me);
        Post p = post(me, postId);
        String text = commentText(b);
        if (p.solved) throw new Fail(409, "post_solved", "This post is solved and closed.");
        Comment c = new Comment(s.nextCommentId(), p.id, me.id, System.currentTimeMillis());
        c.text = text;
        c.stamp = s.stamp();
        s.comments.put(c.id, c);
        p.comments++;
        p.stamp = s.stamp();
        Set<String> told = new java.util.HashSet<>();
        Notification n = notify(s.accounts.get(p.authorId), "comment", me, p);
        if (n != null) { n.text = text; told.add(p.authorId); }
        mentions(me, p, text, null, told);
        return obj("comment", comment(c));
    }

    static String postText(JsonObject b, Post p) {
        String t = str(b, "text") == null ? "" : str(b, "text").trim();
        if (t.length() > 500) throw new Fail(400, "too_long", "A post has at most 500 characters.");
        if (t.isEmpty() && p.image == null) throw new Fail(400, "bad_request", "The post is empty.");
        return t;
    }

    JsonObject editPost(Account me, String id, JsonObject b) {
        notBanned(me);
        Post p = post(me, id);
        if (!p.authorId.equals(me.id)) throw forbidden();
        String old = p.text;
        p.text = postText(b, p);
        p.editedAt = System.currentTimeMillis();
        p.stamp = s.stamp();
        mentions(me, p, p.text, old, new java.util.HashSet<>());
        return obj("post", post(p, me));
    }

    /** Removes a post (keeping a tombstone for sync) and closes the reports on it and its comments. */
    int removePost(Post p) {
        p.deleted = true;
        p.pinned = false;
        p.stamp = s.stamp();
        int n = 0;
        for (Target t : s.reports.values()) if (t.postId == p.id) n += close(t);
        return n;
    }

    int removeComment(Comment c) {
        c.deleted = true;
        c.stamp = s.stamp();
        Post p = s.posts.get(c.postId);
        p.comments--;
        p.stamp = s.stamp();
        Target t = s.reports.get(c.postId + "/" + c.id);
        return t == null ? 0 : close(t);
    }

    /** Closes the open reports on a target; gives how many there were. */
    static int close(Target t) {
        int n = t.open.size();
        t.open.clear();
        return n;
    }

    JsonObject deletePost(Account me, String id) {
        Post p = post(me, id);
        if (!p.authorId.equals(me.id) && !canModerate(me, p.space)) throw forbidden();
        removePost(p);
        return obj("ok", true);
    }

    JsonObject editComment(Account me, String id, JsonObject b) {
        notBanned(me);
        Comment c = comment(id);
        post(me, String.valueOf(c.postId));
        if (!c.authorId.equals(me.id)) throw forbidden();
        String old = c.text;
        c.text = commentText(b);
        c.editedAt = System.currentTimeMillis();
        c.stamp = s.stamp();
        mentions(me, s.posts.get(c.postId), c.text, old, new java.util.HashSet<>());
        return obj("comment", comment(c));
    }

    JsonObject deleteComment(Account me, String id) {
        Comment c = comment(id);
        Post p = post(me, String.valueOf(c.postId));
        if (!c.authorId.equals(me.id) && !p.authorId.equals(me.id) && !canModerate(me, p.space)) throw forbidden();
        removeComment(c);
        return obj("ok", true);
    }

    JsonObject react(Account me, String id, JsonObject b) {
        notBanned(me);
        Post p = post(me, id);
        int slot = intField(b, "slot", -1);
        if (slot != 0 && slot != 1) throw new Fail(400, "bad_reaction", "Unknown reaction.");
        Integer old = p.reactions.get(me.id);
        if (old != null && old == slot) p.reactions.remove(me.id);
        else p.reactions.put(me.id, slot);
        p.stamp = s.stamp();
        if (old == null && !p.authorId.equals(me.id)) {
            Account to = s.accounts.get(p.authorId);
            if (to != null) {
                to.notifications.removeIf(n -> "react".equals(n.kind) && String.valueOf(p.id).equals(n.postId));
                Notification n = notify(to, "react", me, p);
                n.count = (int) p.reactions.keySet().stream().filter(k -> !k.equals(p.authorId)).count();
            }
        }
        int[] re = reactions(p);
        JsonArray ra = new JsonArray();
        ra.add(re[0]);
        ra.add(re[1]);
        return obj("reactions", ra, "my", p.reactions.getOrDefault(me.id, -1));
    }

    JsonObject vote(Account me, String id, JsonObject b) {
        notBanned(me);
        Post p = post(me, id);
        if (p.pollOptions == null) throw new Fail(400, "no_poll", "This post has no poll.");
        if (p.solved) throw new Fail(409, "poll_closed", "This poll is closed.");
        int option = intField(b, "option", -2);
        if (option == -1) p.votes.remove(me.id);
        else if (option >= 0 && option < p.pollOptions.size()) p.votes.put(me.id, option);
        else throw new Fail(400, "bad_option", "No such poll option.");
        p.stamp = s.stamp();
        return obj("poll", poll(p, me));
    }

    JsonObject pin(Account me, String id, JsonObject b) {
        Post p = post(me, id);
        if (!canModerate(me, p.space)) throw forbidden();
        p.pinned = bool(b, "pinned");
        p.pinnedAt = p.pinned ? System.currentTimeMillis() : 0;
        p.stamp = s.stamp();
        return obj("post", post(p, me));
    }

    JsonObject solve(Account me, String id) {
        Post p = post(me, id);
        if (!p.authorId.equals(me.id)) throw forbidden();
        if (!"help".equals(p.type)) throw new Fail(400, "not_help", "Only help posts can be solved.");
        if (!p.solved) {
            p.solved = true;
            p.stamp = s.stamp();
        }
        return obj("post", post(p, me));
    }

    // =============================================================================== users

    Account user(String idOrTag) {
        Account a = s.account(idOrTag);
        if (a == null) throw new Fail(404, "not_found", "No such user.");
        return a;
    }

    JsonObject users(String q) {
        String t = q == null ? "" : q.trim();
        if (t.startsWith("@")) t = t.substring(1);
        String key = t.toLowerCase(Locale.ROOT);
        List<Account> hits = new ArrayList<>();
        if (!key.isEmpty()) {
            for (Account a : s.accounts.values())
                if (a.tag.startsWith(key) || a.nick.toLowerCase(Locale.ROOT).contains(key)) hits.add(a);
        }
        hits.sort(Comparator.comparingInt((Account a) -> a.tag.equals(key) ? 0 : a.tag.startsWith(key) ? 1 : 2)
            .thenComparing(a -> a.tag));
        JsonArray out = new JsonArray();
        for (Account a : hits.subList(0, Math.min(20, hits.size()))) out.add(card(a));
        return obj("users", out);
    }

    JsonObject profile(Account a) {
        int posts = 0, comments = 0, reactions = 0, gg = 0, solved = 0;
        for (Post p : s.posts.values()) {
            if (p.deleted || !p.authorId.equals(a.id)) continue;
            reactions += p.reactions.size();
            if (!"global".equals(p.space)) continue;
            posts++;
            if ("gg".equals(p.type)) gg++;
            if (p.solved) solved++;
        }
        for (Comment c : s.comments.values()) if (!c.deleted && c.authorId.equals(a.id)) comments++;
        boolean banned = a.bannedNow(System.currentTimeMillis());
        JsonObject u = card(a);
        u.addProperty("createdAt", a.createdAt);
        u.addProperty("discord", a.linked());
        u.addProperty("moderator", a.moderator);
        u.addProperty("banned", banned);
        u.add("banUntil", json(banned ? a.banUntil : null));
        u.add("banReason", json(banned ? a.banReason : null));
        u.add("stats", obj("posts", posts, "comments", comments, "reactions", reactions, "gg", gg, "solved", solved));
        return obj("user", u);
    }

    // =============================================================================== notifications

    /** Adds a notification for {@code to} about {@code p} (may be null), unless it is the actor's own. */
    Notification notify(Account to, String kind, Account actor, Post p) {
        if (to == null || actor != null && to.id.equals(actor.id)) return null;
        Notification n = new Notification(s.stamp(), kind, System.currentTimeMillis());
        n.actorId = actor == null ? null : actor.id;
        if (p != null) {
            n.postId = String.valueOf(p.id);
            n.postText = p.text;
        }
        to.notifications.add(0, n);
        while (to.notifications.size() > MAX_NOTIFICATIONS) to.notifications.remove(to.notifications.size() - 1);
        return n;
    }

    Notification notifyCommunity(Account to, String kind, Account actor, Community c) {
        Notification n = notify(to, kind, actor, null);
        if (n != null) {
            n.communityId = c.id;
            n.communityName = c.name;
        }
        return n;
    }

    JsonObject notifications(Account me) {
        JsonArray items = new JsonArray();
        long seen = me.seenNotification;
        for (Notification n : me.notifications) {
            JsonObject o = obj("id", n.id, "kind", n.kind);
            if (n.postId != null) o.addProperty("postId", n.postId);
            if (n.postText != null) o.addProperty("postText", n.postText);
            if (n.text != null) o.addProperty("text", n.text);
            if (n.communityId != null) o.addProperty("communityId", n.communityId);
            if (n.communityName != null) o.addProperty("communityName", n.communityName);
            if ("react".equals(n.kind)) o.addProperty("count", n.count);
            Account a = n.actorId == null ? null : s.accounts.get(n.actorId);
            if (a != null) o.add("actor", card(a));
            o.addProperty("updatedAt", n.updatedAt);
            o.addProperty("unread", n.id > seen);
            items.add(o);
            me.seenNotification = Math.max(me.seenNotification, n.id);
        }
        return obj("items", items);
    }

    // =============================================================================== communities

    JsonObject community(Community c, Account me) {
        long read = c.readUpTo.getOrDefault(me.id, Long.MAX_VALUE);
        int unread = 0;
        if (c.members.containsKey(me.id)) {
            for (Post p : s.posts.tailMap(read, false).values())
                if (p.space.equals(c.id) && !p.deleted && !p.authorId.equals(me.id)) unread++;
        }
        return obj("id", c.id, "name", c.name, "description", c.description, "members", c.members.size(),
            "ownerId", c.ownerId, "role", c.role(me.id), "unread", unread,
            "requests", c.isMod(me.id) ? c.requests.size() : 0, "about", c.about, "links", c.links,
            "discordUrl", c.discordUrl, "nsfw", c.nsfw);
    }

    static JsonObject application(Application a) {
        return obj("id", a.id, "name", a.name, "status", a.status, "reason", a.reason, "communityId", a.communityId);
    }

    Application latestApplication(Account me) {
        Application last = null;
        for (Application a : s.applications.values())
            if (a.accountId.equals(me.id) && (last == null || a.createdAt >= last.createdAt)) last = a;
        return last;
    }

    boolean ownsAny(Account me) {
        for (Community c : s.communities.values()) if (c.ownerId.equals(me.id)) return true;
        return false;
    }

    JsonObject communities(Account me) {
        List<Community> list = new ArrayList<>(s.communities.values());
        list.sort(Comparator.comparingLong(c -> c.createdAt));
        JsonArray mine = new JsonArray(), pending = new JsonArray();
        for (Community c : list) {
            if (c.members.containsKey(me.id)) mine.add(community(c, me));
            else if (c.requests.containsKey(me.id)) pending.add(obj("id", c.id, "name", c.name));
        }
        Application app = latestApplication(me);
        JsonObject o = obj("communities", mine, "pending", pending);
        if (app != null) o.add("application", application(app));
        o.addProperty("canApply", !ownsAny(me) && (app == null || !"pending".equals(app.status)));
        o.addProperty("moderator", me.moderator);
        o.addProperty("reportsOpen", visibleReports(me).stream().mapToInt(t -> t.open.size()).sum());
        return o;
    }

    Community owned(Account me, Community c) {
        if (!c.ownerId.equals(me.id)) throw forbidden();
        return c;
    }

    Community modded(Account me, Community c) {
        if (!c.isMod(me.id)) throw forbidden();
        return c;
    }

    static String field(JsonObject b, String k, int max, String code, String what) {
        String v = str(b, k) == null ? "" : str(b, k).trim();
        if (v.length() > max) throw new Fail(400, code, what + " is too long (at most " + max + ").");
        return v;
    }

    static String name(JsonObject b) {
        String n = field(b, "name", 32, "bad_name", "The name");
        if (n.length() < 3) throw new Fail(400, "bad_name", "The name needs 3 to 32 characters.");
        return n;
    }

    JsonObject patchCommunity(Account me, Community c, JsonObject b) {
        owned(me, c);
        if (b.has("nsfw")) {
            boolean on = bool(b, "nsfw");
            if (!on && c.nsfw) throw new Fail(409, "nsfw_locked", "An 18+ community stays 18+.");
            if (on && !me.showNsfw) throw new Fail(403, "need_18", "Turn on 18+ content first.");
            c.nsfw |= on;
        }
        if (b.has("name")) c.name = name(b);
        if (b.has("description")) c.description = field(b, "description", 200, "bad_description", "The description");
        if (b.has("about")) c.about = field(b, "about", 1000, "too_long", "The about text");
        if (b.has("links")) c.links = field(b, "links", 300, "too_long", "The links");
        return obj("community", community(c, me));
    }

    JsonObject deleteCommunity(Account me, Community c) {
        owned(me, c);
        for (Post p : s.posts.values()) if (p.space.equals(c.id) && !p.deleted) removePost(p);
        s.codes.values().removeIf(k -> k.communityId.equals(c.id));
        s.communities.remove(c.id);
        return obj("ok", true);
    }

    JsonObject leave(Account me, Community c) {
        if (!c.members.containsKey(me.id)) throw new Fail(403, "not_member", "You are not a member of this community.");
        if (c.ownerId.equals(me.id)) throw new Fail(409, "owner_cannot_leave", "The owner can't leave; delete the community instead.");
        c.members.remove(me.id);
        c.readUpTo.remove(me.id);
        return obj("ok", true);
    }

    void addMember(Community c, Account a, String role, String via) {
        c.members.put(a.id, new Member(role, via, System.currentTimeMillis()));
        c.readUpTo.put(a.id, s.maxPostId());
    }

    JsonObject join(Account me, JsonObject b) {
        notBanned(me);
        String code = str(b, "code") == null ? "" : str(b, "code").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new Fail(400, "no_code", "Enter an invite code.");
        Code k = s.codes.get(code);
        Community c = k == null ? null : s.communities.get(k.communityId);
        if (c == null) throw new Fail(404, "bad_code", "No community has this invite code.");
        if (c.members.containsKey(me.id)) return obj("status", "joined", "community", community(c, me));
        if (c.requests.containsKey(me.id)) return obj("status", "pending", "community", community(c, me));
        if (c.banned.contains(me.id)) throw new Fail(403, "banned_here", "You can't join this community.");
        if (k.expired(System.currentTimeMillis())) throw new Fail(410, "code_expired", "This invite code has expired.");
        if (k.usedUp()) throw new Fail(410, "code_used_up", "This invite code is used up.");
        if (c.nsfw && !me.showNsfw) throw new Fail(403, "need_18", "This community is 18+.");
        if (c.members.size() >= MAX_MEMBERS) throw new Fail(409, "full", "This community is full.");
        k.uses++;
        String via = k.note == null || k.note.isBlank() ? k.code : k.note;
        if (k.approval) {
            c.requests.put(me.id, new Store.JoinRequest(via, System.currentTimeMillis()));
            for (String id : c.members.keySet())
                if (c.isMod(id)) notifyCommunity(s.accounts.get(id), "request", me, c);
            return obj("status", "pending", "community", community(c, me));
        }
        addMember(c, me, "member", via);
        return obj("status", "joined", "community", community(c, me));
    }

    JsonObject apply(Account me, JsonObject b) {
        notBanned(me);
        if (!me.linked()) throw new Fail(403, "discord_required", "Link Discord first.");
        Application last = latestApplication(me);
        if (last != null && "pending".equals(last.status)) throw new Fail(409, "already_applied", "Your application is pending.");
        if (ownsAny(me)) throw new Fail(409, "limit", "You already own a community.");
        String name = name(b);
        String desc = field(b, "description", 200, "bad_description", "The description");
        Application a = new Application(s.nextAppId(), me.id, name, desc, field(b, "about", 1000, "too_long", "The about text"),
            field(b, "links", 300, "too_long", "The links"), str(b, "lang"), System.currentTimeMillis());
        s.applications.put(a.id, a);
        return obj("application", application(a));
    }

    /** Console: approve a pending application, creating its community. */
    String approve(String id) {
        Application a = s.applications.get(id);
        if (a == null || !"pending".equals(a.status)) return "no pending application " + id;
        Account owner = s.accounts.get(a.accountId);
        if (owner == null) return "the applicant's account is gone";
        Community c = new Community(s.newCommunityId(), owner.id, System.currentTimeMillis());
        c.name = a.name;
        c.description = a.description;
        c.about = a.about;
        c.links = a.links;
        addMember(c, owner, "owner", null);
        s.communities.put(c.id, c);
        a.status = "approved";
        a.communityId = c.id;
        notifyCommunity(owner, "app_approved", null, c);
        return "approved " + id + ": community " + c.id + " \"" + c.name + "\" owned by @" + owner.tag;
    }

    String reject(String id, String reason) {
        Application a = s.applications.get(id);
        if (a == null || !"pending".equals(a.status)) return "no pending application " + id;
        a.status = "rejected";
        a.reason = reason;
        Notification n = notify(s.accounts.get(a.accountId), "app_rejected", null, null);
        if (n != null) n.text = reason;
        return "rejected " + id + ": " + reason;
    }

    JsonObject code(Code k) {
        long now = System.currentTimeMillis();
        return obj("code", k.code, "note", k.note, "uses", k.uses, "maxUses", k.maxUses, "expiresAt", k.expiresAt,
            "approval", k.approval, "dead", k.expired(now) || k.usedUp());
    }

    JsonObject codes(Account me, Community c) {
        modded(me, c);
        List<Code> list = new ArrayList<>();
        for (Code k : s.codes.values()) if (k.communityId.equals(c.id)) list.add(k);
        list.sort(Comparator.comparing(k -> k.code));
        JsonArray a = new JsonArray();
        for (Code k : list) a.add(code(k));
        return obj("codes", a);
    }

    void codeFields(Code k, JsonObject b) {
        k.note = field(b, "note", 40, "too_long", "The note");
        k.approval = bool(b, "approval");
        int max = intField(b, "maxUses", 0);
        if (max < 0) throw new Fail(400, "bad_request", "Bad use limit.");
        k.maxUses = max == 0 ? null : max;
        if (b.has("expiresInDays")) {
            int days = intField(b, "expiresInDays", 0);
            if (days < 0) throw new Fail(400, "bad_request", "Bad expiry.");
            k.expiresAt = days == 0 ? null : System.currentTimeMillis() + days * Store.DAY;
        }
    }

    JsonObject createCode(Account me, Community c, JsonObject b) {
        modded(me, c);
        String custom = str(b, "code");
        String name;
        if (custom == null || custom.isBlank()) {
            name = s.newInviteCode();
        } else {
            name = custom.trim().toUpperCase(Locale.ROOT);
            if (!name.matches("[A-Z0-9-]{4,16}") || name.startsWith("-") || name.endsWith("-"))
                throw new Fail(400, "bad_request", "A code has 4 to 16 letters, digits and inner dashes.");
            if (s.codes.containsKey(name)) throw new Fail(409, "code_taken", "This code is already in use.");
        }
        Code k = new Code(name, c.id);
        codeFields(k, b);
        s.codes.put(name, k);
        return obj("code", code(k));
    }

    Code ownCode(Community c, String code) {
        Code k = s.codes.get(code);
        if (k == null || !k.communityId.equals(c.id)) throw new Fail(404, "not_found", "No such code.");
        return k;
    }

    JsonObject updateCode(Account me, Community c, String code, JsonObject b) {
        modded(me, c);
        Code k = ownCode(c, code);
        codeFields(k, b);
        return obj("code", code(k));
    }

    JsonObject revokeCode(Account me, Community c, String code) {
        modded(me, c);
        s.codes.remove(ownCode(c, code).code);
        return obj("ok", true);
    }

    JsonObject members(Account me, Community c) {
        if (!c.members.containsKey(me.id)) throw new Fail(403, "not_member", "You are not a member of this community.");
        List<Map.Entry<String, Member>> list = new ArrayList<>(c.members.entrySet());
        List<String> order = List.of("owner", "mod", "member");
        list.sort(Comparator.comparingInt((Map.Entry<String, Member> e) -> order.indexOf(e.getValue().role))
            .thenComparingLong(e -> e.getValue().joinedAt));
        JsonArray a = new JsonArray();
        for (var e : list) {
            Account acc = s.accounts.get(e.getKey());
            if (acc == null) continue;
            a.add(obj("account", card(acc), "role", e.getValue().role, "via", e.getValue().via,
                "joinedAt", e.getValue().joinedAt));
        }
        return obj("members", a);
    }

    Member target(Community c, String accountId, Account me) {
        Member m = c.members.get(accountId);
        if (m == null) throw new Fail(404, "not_found", "Not a member.");
        if (accountId.equals(me.id) || accountId.equals(c.ownerId)) throw forbidden();
        return m;
    }

    JsonObject setRole(Account me, Community c, String accountId, JsonObject b) {
        owned(me, c);
        Member m = target(c, accountId, me);
        String role = str(b, "role");
        if (!"mod".equals(role) && !"member".equals(role)) throw new Fail(400, "bad_request", "Unknown role.");
        m.role = role;
        return obj("ok", true);
    }

    JsonObject kick(Account me, Community c, String accountId, boolean ban) {
        modded(me, c);
        Member m = target(c, accountId, me);
        if ("mod".equals(m.role) && !c.ownerId.equals(me.id)) throw forbidden();
        c.members.remove(accountId);
        c.readUpTo.remove(accountId);
        if (ban) c.banned.add(accountId);
        return obj("ok", true);
    }

    JsonObject requests(Account me, Community c) {
        modded(me, c);
        List<Map.Entry<String, Store.JoinRequest>> list = new ArrayList<>(c.requests.entrySet());
        list.sort(Comparator.comparingLong(e -> e.getValue().createdAt()));
        JsonArray a = new JsonArray();
        for (var e : list) {
            Account acc = s.accounts.get(e.getKey());
            if (acc != null) a.add(obj("account", card(acc), "via", e.getValue().via(), "createdAt", e.getValue().createdAt()));
        }
        return obj("requests", a);
    }

    JsonObject decide(Account me, Community c, String accountId, JsonObject b) {
        modded(me, c);
        Store.JoinRequest req = c.requests.remove(accountId);
        Account a = s.accounts.get(accountId);
        if (req == null || a == null) throw new Fail(404, "not_found", "No such request.");
        if (bool(b, "approve")) {
            addMember(c, a, "member", req.via());
            notifyCommunity(a, "accepted", me, c);
        }
        return obj("ok", true);
    }

    // =============================================================================== moderation

    JsonObject report(Account me, JsonObject b) {
        notBanned(me);
        Post p = post(me, str(b, "postId"));
        String cid = str(b, "commentId");
        Comment c = cid == null || cid.isEmpty() ? null : comment(cid);
        if (c != null && c.postId != p.id) throw new Fail(404, "not_found", "This comment does not exist.");
        String reason = str(b, "reason");
        if (reason == null || !reason.matches("[a-z0-9_]{1,32}")) throw new Fail(400, "bad_request", "Pick a reason.");
        String details = field(b, "details", 200, "too_long", "The details");
        String key = p.id + "/" + (c == null ? "" : String.valueOf(c.id));
        Target t = s.reports.computeIfAbsent(key, k -> new Target(p.id, c == null ? null : c.id, p.space));
        if (!t.reporters.add(me.id)) return obj("fresh", false);
        if (t.open.isEmpty()) t.reportedText = c == null ? p.text : c.text;
        t.open.add(new Report(me.id, reason, details, System.currentTimeMillis()));
        return obj("fresh", true);
    }

    List<Target> visibleReports(Account me) {
        List<Target> out = new ArrayList<>();
        for (Target t : s.reports.values()) if (!t.open.isEmpty() && canModerate(me, t.space)) out.add(t);
        out.sort(Comparator.comparingLong((Target t) -> -t.open.get(t.open.size() - 1).at()));
        return out;
    }

    JsonObject report(Target t) {
        Post p = s.posts.get(t.postId);
        Comment c = t.commentId == null ? null : s.comments.get(t.commentId);
        String text = c != null ? c.text : p.text;
        Set<String> reasons = new LinkedHashSet<>();
        List<String> reporters = new ArrayList<>(), details = new ArrayList<>();
        for (Report r : t.open) {
            reasons.add(r.reason());
            Account a = s.accounts.get(r.reporterId());
            if (a != null) reporters.add(a.tag);
            if (!r.details().isBlank()) details.add(r.details());
        }
        Account author = s.accounts.get(c != null ? c.authorId : p.authorId);
        Community com = s.communities.get(t.space);
        List<String> tags = c == null ? hashtags(p.text) : List.of();
        JsonObject o = obj("id", String.valueOf(t.postId), "commentId", c == null ? null : String.valueOf(c.id),
            "space", t.space, "spaceName", com == null ? null : com.name, "count", t.open.size(),
            "at", t.open.get(t.open.size() - 1).at(), "reasons", reasons, "reporters", reporters, "details", details,
            "text", text, "originalText", text.equals(t.reportedText) ? null : t.reportedText,
            "image", c == null && p.image != null);
        if (author != null) o.add("author", card(author));
        o.add("label", json(tags.isEmpty() ? null : tags.get(0)));
        o.addProperty("open", true);
        o.addProperty("community", com != null);
        return o;
    }

    JsonObject reportQueue(Account me) {
        if (!me.moderator && s.communities.values().stream().noneMatch(c -> c.isMod(me.id))) throw forbidden();
        JsonArray a = new JsonArray();
        for (Target t : visibleReports(me)) a.add(report(t));
        return obj("reports", a);
    }

    JsonObject resolve(Account me, String postId, JsonObject b) {
        String cid = str(b, "commentId");
        Target t = s.reports.get(postId + "/" + (cid == null ? "" : cid));
        if (t == null || t.open.isEmpty()) throw new Fail(404, "not_found", "No open report on this.");
        if (!canModerate(me, t.space)) throw forbidden();
        String action = str(b, "action");
        int handled;
        if ("dismiss".equals(action)) {
            handled = close(t);
        } else if ("delete".equals(action)) {
            handled = t.commentId == null ? removePost(s.posts.get(t.postId)) : removeComment(s.comments.get(t.commentId));
        } else {
            throw new Fail(400, "bad_request", "Unknown action.");
        }
        return obj("handled", handled);
    }

    JsonObject ban(Account me, Account target, JsonObject b) {
        if (!me.moderator) throw forbidden();
        if (target == me || target.moderator) throw new Fail(403, "forbidden", "Moderators can't be banned.");
        int days = intField(b, "days", 0);
        if (days < 0) throw new Fail(400, "bad_request", "Bad ban length.");
        String reason = field(b, "reason", 200, "too_long", "The reason");
        target.banned = true;
        target.banUntil = days == 0 ? null : System.currentTimeMillis() + days * Store.DAY;
        target.banReason = reason.isEmpty() ? null : reason;
        if (bool(b, "deleteContent")) {
            String pid = str(b, "postId"), cid = str(b, "commentId");
            Comment c = cid == null || !cid.matches("\\d{1,18}") ? null : s.comments.get(Long.parseLong(cid));
            Post p = pid == null || !pid.matches("\\d{1,18}") ? null : s.posts.get(Long.parseLong(pid));
            if (c != null && !c.deleted && c.authorId.equals(target.id)) removeComment(c);
            else if (cid == null && p != null && !p.deleted && p.authorId.equals(target.id)) removePost(p);
        }
        return obj("until", target.banUntil);
    }

    JsonObject unban(Account me, Account target) {
        if (!me.moderator) throw forbidden();
        unbanAccount(target);
        return obj("ok", true);
    }

    static void unbanAccount(Account a) {
        a.banned = false;
        a.banUntil = null;
        a.banReason = null;
    }

    // =============================================================================== JSON helpers

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String t) return new JsonPrimitive(t);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean t) return new JsonPrimitive(t);
        JsonArray a = new JsonArray();
        for (Object x : (Collection<?>) v) a.add(json(x));
        return a;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isBoolean()
            && o.get(k).getAsBoolean();
    }

    static int intField(JsonObject o, String k, int def) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return def;
        try {
            return o.get(k).getAsInt();
        } catch (RuntimeException e) {
            throw new Fail(400, "bad_request", "\"" + k + "\" must be a number.");
        }
    }

    static int intQ(String v, int def) {
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long longQ(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
