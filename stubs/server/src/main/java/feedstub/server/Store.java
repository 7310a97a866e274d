// Stand-in of the feed's backend: what the in-memory server holds (accounts, posts, comments,
// communities, codes, applications, notifications, reports, Discord flows, uploaded files).
package feedstub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's state. The collections are concurrent so tests may read them while the server
 * runs; every change is made by {@link Api} while holding this object's lock.
 */
public final class Store {
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static final class Account {
        public final String id;
        public final long createdAt;
        public String tag, nick, skin, avatarChoice = "skin", lostTag, claimableTag;
        public Long canChangeTagAt;
        public String discordId, discordName, discordHash;
        public boolean showNsfw, moderator;
        public boolean banned;
        public Long banUntil;
        public String banReason;
        String recovery;
        long seenNotification;
        public final List<Notification> notifications = new CopyOnWriteArrayList<>();

        Account(String id, long createdAt) { this.id = id; this.createdAt = createdAt; }

        public boolean linked() { return discordId != null; }

        public boolean bannedNow(long now) { return banned && (banUntil == null || banUntil > now); }

        /** The avatar key authors and the own account carry. */
        public String avatar() {
            if ("discord".equals(avatarChoice) && discordHash != null) return "discord:" + discordId + "/" + discordHash;
            if ("none".equals(avatarChoice)) return null;
            return skin == null ? null : "skin:" + skin;
        }
    }

    public record Image(String url, int w, int h, boolean spoiler) {}

    public static final class Post {
        public final long id;
        public final String type, space, authorId;
        public final long createdAt;
        public String text;
        public Long editedAt;
        public boolean deleted, solved, pinned, nsfw;
        public long pinnedAt, stamp;
        public int comments;
        /** Account id to reaction slot. */
        public final Map<String, Integer> reactions = new LinkedHashMap<>();
        public List<String> pollOptions;
        /** Account id to chosen option. */
        public final Map<String, Integer> votes = new LinkedHashMap<>();
        public Image image;

        Post(long id, String type, String space, String authorId, long createdAt) {
            this.id = id; this.type = type; this.space = space; this.authorId = authorId; this.createdAt = createdAt;
        }
    }

    public static final class Comment {
        public final long id, postId;
        public final String authorId;
        public final long createdAt;
        public String text;
        public Long editedAt;
        public boolean deleted;
        public long stamp;

        Comment(long id, long postId, String authorId, long createdAt) {
            this.id = id; this.postId = postId; this.authorId = authorId; this.createdAt = createdAt;
        }
    }

    public static final class Member {
        public String role;
        public final String via;
        public final long joinedAt;

        Member(String role, String via, long joinedAt) { this.role = role; this.via = via; this.joinedAt = joinedAt; }
    }

    public record JoinRequest(String via, long createdAt) {}

    public static final class Community {
        public final String id, ownerId;
        public final long createdAt;
        public String name, description, about, links, discordUrl;
        public boolean nsfw;
        public final Map<String, Member> members = new ConcurrentHashMap<>();
        public final Map<String, JoinRequest> requests = new ConcurrentHashMap<>();
        public final Set<String> banned = ConcurrentHashMap.newKeySet();
        /** Account id to the highest post id seen on a first-page read. */
        final Map<String, Long> readUpTo = new ConcurrentHashMap<>();

        Community(String id, String ownerId, long createdAt) { this.id = id; this.ownerId = ownerId; this.createdAt = createdAt; }

        public String role(String accountId) {
            Member m = accountId == null ? null : members.get(accountId);
            return m == null ? null : m.role;
        }

        public boolean isMod(String accountId) {
            String r = role(accountId);
            return "owner".equals(r) || "mod".equals(r);
        }
    }

    public static final class Code {
        public final String code, communityId;
        public String note;
        public boolean approval;
        public Integer maxUses;
        public Long expiresAt;
        public int uses;

        Code(String code, String communityId) { this.code = code; this.communityId = communityId; }

        public boolean expired(long now) { return expiresAt != null && expiresAt <= now; }

        public boolean usedUp() { return maxUses != null && uses >= maxUses; }
    }

    public static final class Application {
        public final String id, accountId, name, description, about, links, lang;
        public final long createdAt;
        public String status = "pending", reason, communityId;

        Application(String id, String accountId, String name, String description, String about, String links,
                    String lang, long createdAt) {
            this.id = id; this.accountId = accountId; this.name = name; this.description = description;
            this.about = about; this.links = links; this.lang = lang; this.createdAt = createdAt;
        }
    }

    public static final class Notification {
        public final long id, updatedAt;
        public final String kind;
        public String postId, postText, text, actorId, communityId, communityName;
        public int count;

        Notification(long id, String kind, long updatedAt) { this.id = id; this.kind = kind; this.updatedAt = updatedAt; }
    }

    public record Report(String reporterId, String reason, String details, long at) {}

    /** The reports on one post or comment. */
    public static final class Target {
        public final long postId;
        public final Long commentId;
        public final String space;
        /** Everyone who ever reported it (one report per reporter). */
        public final Set<String> reporters = new LinkedHashSet<>();
        /** Reports not yet handled by a moderator. */
        public final List<Report> open = new ArrayList<>();
        /** The text when the first open report came in. */
        public String reportedText;

        Target(long postId, Long commentId, String space) { this.postId = postId; this.commentId = commentId; this.space = space; }
    }

    /** A Discord sign-in or link flow; {@code status} is null while pending. */
    static final class Flow {
        final String state, secret, kind, accountId;
        final long expiresAt;
        String status, code, error, resultAccount, key;

        Flow(String state, String secret, String kind, String accountId, long expiresAt) {
            this.state = state; this.secret = secret; this.kind = kind; this.accountId = accountId; this.expiresAt = expiresAt;
        }
    }

    public record Blob(String type, byte[] data) {}

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> keys = new ConcurrentHashMap<>();
    final ConcurrentSkipListMap<Long, Post> posts = new ConcurrentSkipListMap<>();
    final ConcurrentSkipListMap<Long, Comment> comments = new ConcurrentSkipListMap<>();
    final Map<String, Community> communities = new ConcurrentHashMap<>();
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    final Map<String, Application> applications = new ConcurrentHashMap<>();
    final Map<String, Target> reports = new ConcurrentHashMap<>();
    final Map<String, Flow> flows = new ConcurrentHashMap<>();
    final Map<String, Blob> files = new ConcurrentHashMap<>();

    final String minClient, latestClient;
    private final SecureRandom random = new SecureRandom();
    private long lastStamp, postSeq, commentSeq, appSeq;
    final long startStamp;

    Store(String minClient, String latestClient) {
        this.minClient = minClient;
        this.latestClient = latestClient;
        startStamp = stamp();
    }

    // --- read-only views for tests ------------------------------------------------------------

    public Map<String, Account> accounts() { return Collections.unmodifiableMap(accounts); }
    public Map<Long, Post> posts() { return Collections.unmodifiableMap(posts); }
    public Map<Long, Comment> comments() { return Collections.unmodifiableMap(comments); }
    public Map<String, Community> communities() { return Collections.unmodifiableMap(communities); }
    public Map<String, Code> codes() { return Collections.unmodifiableMap(codes); }
    public Map<String, Application> applications() { return Collections.unmodifiableMap(applications); }
    /** Reported targets keyed {@code postId/commentId} ({@code postId/} for a post). */
    public Map<String, Target> reports() { return Collections.unmodifiableMap(reports); }

    /** The account with this id or tag (a leading {@code @} is dropped), or null. */
    public synchronized Account account(String idOrTag) {
        if (idOrTag == null) return null;
        Account a = accounts.get(idOrTag);
        if (a != null) return a;
        String t = idOrTag.trim();
        if (t.startsWith("@")) t = t.substring(1);
        return byTag(t.toLowerCase(java.util.Locale.ROOT));
    }

    // --- clocks and ids -----------------------------------------------------------------------

    /** Strictly increasing, positive and seeded by the wall clock, so it also grows across runs. */
    synchronized long stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return lastStamp;
    }

    synchronized long clock() { return lastStamp; }

    synchronized long nextPostId() { return ++postSeq; }
    synchronized long nextCommentId() { return ++commentSeq; }
    synchronized String nextAppId() { return "a" + ++appSeq; }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Random characters from {@code alphabet}. */
    String chars(String alphabet, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static final String LOWER = "abcdefghijklmnopqrstuvwxyz0123456789";

    String newAccountId() {
        String id;
        do id = "U-" + chars(LOWER, 8); while (accounts.containsKey(id));
        return id;
    }

    String newCommunityId() {
        String id;
        do id = "c" + chars(LOWER, 5); while (communities.containsKey(id));
        return id;
    }

    String newInviteCode() {
        String c;
        do c = "MF-" + chars(UPPER, 4) + "-" + chars(UPPER, 4); while (codes.containsKey(c));
        return c;
    }

    /** A fresh recovery code {@code XXXX-XXXX-XXXX-XXXX-XXXX}; the account keeps its plain form. */
    String newRecovery(Account a) {
        String plain = chars(UPPER, 20);
        a.recovery = plain;
        return String.join("-", plain.substring(0, 4), plain.substring(4, 8), plain.substring(8, 12),
            plain.substring(12, 16), plain.substring(16));
    }

    String newKey(Account a) {
        String k = token(32);
        keys.put(k, a.id);
        return k;
    }

    // --- lookups -------------------------------------------------------------------------------

    Account byTag(String tag) {
        for (Account a : accounts.values()) if (a.tag.equals(tag)) return a;
        return null;
    }

    Account byDiscord(String discordId) {
        for (Account a : accounts.values()) if (discordId.equals(a.discordId)) return a;
        return null;
    }

    long maxPostId() { return posts.isEmpty() ? 0 : posts.lastKey(); }
}
