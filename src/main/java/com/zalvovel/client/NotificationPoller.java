/*
 * Polls the feed service for notifications on a timer driven by client ticks and turns new ones
 * into HUD toasts, chat messages and a sound. It also keeps an unread inbox that persists per
 * player profile as JSON in the config folder. onTick starts at most one fetch at a time, and
 * applyFetch applies the result on the client thread, advancing a cursor so each notification is
 * handled once. onHud draws the toasts and records their bounds, which onMouseClick hit-tests to
 * open the post. The mark-read methods, load and saveSync share static state: the unread list, the
 * capped set of already-toasted ids and the cursor.
 */
package com.zalvovel.client;

import com.zalvovel.Feed;
import com.zalvovel.client.screen.PixelIcon;
import com.zalvovel.client.screen.RetroUi;
import com.zalvovel.client.screen.Theme;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

/** Polls for notifications on the player's posts and shows them as toasts and chat messages. */
public final class NotificationPoller {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Upper bound on remembered toasted ids; trimToasted drops the oldest insertions beyond it.
     */
    private static final int TOASTED_CAP = 300;
    /**
     * Upper bound on the unread inbox; entries at the front, the oldest, are removed first.
     */
    private static final int UNREAD_CAP = 100;
    /**
     * Toast height in GUI pixels, used for drawing, hit-testing and stacking with a 4-pixel gap.
     */
    private static final int TOAST_H = 28;

    /**
     * Wall-clock time in ms when the last fetch started; zero makes the next in-world tick poll at
     * once.
     */
    private static long lastPoll = 0L;
    /**
     * Highest notification id seen so far under NotificationOrder; later fetches only show ids
     * greater than it.
     */
    private static String fetchCursor = null;
    /**
     * True while a fetch is in flight, so onTick never starts a second one.
     */
    private static boolean polling = false;
    private static boolean loaded = false;
    /**
     * When true, the next fetch only sets the cursor from the server's latest id, so a new or
     * foreign inbox does not replay the backlog.
     */
    private static boolean bootstrapping = false;
    private static boolean shutdownHookRegistered = false;

    private static final List<FeedApiClient.Notif> unread = new CopyOnWriteArrayList<>();
    /**
     * Insertion-ordered, so the first element is the oldest and is the one trimToasted removes;
     * membership blocks repeat toasts.
     */
    private static final LinkedHashSet<String> toastedIds = new LinkedHashSet<>();
    /**
     * Copy-on-write lists let onHud and onMouseClick iterate while entries are removed during the
     * loop.
     */
    private static final List<ToastEntry> toasts = new CopyOnWriteArrayList<>();

    /**
     * A toast on screen; x, y, w and h are written by onHud at draw time and h stays 0 for toasts
     * not drawn that frame, which keeps them unclickable.
     */
    private static final class ToastEntry {
        final FeedApiClient.Notif notif;
        final long shownAt;
        int x;
        int y;
        int w;
        int h;

        ToastEntry(FeedApiClient.Notif notif, long shownAt) {
            this.notif = notif;
            this.shownAt = shownAt;
        }
    }

    private NotificationPoller() {
    }

    /**
     * Reloads state from disk for the current profile and resets timing so the first tick after
     * login polls immediately.
     */
    public static void onLogin() {
        load();
        toasts.clear();
        lastPoll = 0L;
        polling = false;
    }

    /**
     * Flushes state synchronously while the profile is still current, since file() is keyed by the
     * current profile id.
     */
    public static void onLogout() {
        saveSync();
        toasts.clear();
    }

    /**
     * Each tick syncs the theme, then, while in a world, starts a fetch once the configured
     * interval has passed since the previous start. Example: with a 30-second interval and
     * lastPoll at 10000 ms, nothing happens until now reaches 40000.
     */
    public static void onTick() {
        Theme.sync();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (!loaded) {
            load();
        }
        long now = System.currentTimeMillis();
        if (polling) {
            return;
        }
        if (now - lastPoll < FeedConfig.notificationIntervalSeconds() * 1000L) {
            return;
        }
        // Set before the request, so a failed fetch still waits a full interval before retrying.
        lastPoll = now;
        polling = true;
        // Captured so the response can be dropped if the profile has changed by the time it
        // arrives.
        String uuid = mc.getUser().getProfileId().toString();
        try {
            FeedApiClient.INSTANCE.fetchNotifications(uuid, fetchCursor).whenComplete((res, err) -> {
                // Cleared on the completing thread whatever the outcome, so errors and null
                // results just retry on a later interval.
                polling = false;
                if (err != null || res == null) {
                    return;
                }
                // State changes and UI calls run on the client thread; the result is discarded if
                // the player left the world or switched profile meanwhile.
                mc.execute(() -> {
                    if (mc.player == null || mc.level == null) {
                        return;
                    }
                    if (!uuid.equals(mc.getUser().getProfileId().toString())) {
                        return;
                    }
                    applyFetch(res);
                });
            });
        } catch (Exception e) {
            // Only reached if fetchNotifications throws directly instead of completing the future
            // exceptionally.
            polling = false;
            Feed.LOG.debug("notification poll failed", e);
        }
    }

    /**
     * Merges one fetched batch. Entries without ids are dropped and the rest are sorted by
     * NotificationOrder so the cursor rises in order. An entry is skipped if already toasted or
     * not above the cursor. Entries from hidden actors are marked toasted silently unless their
     * kind is "request". New ones enter unread and, if newly added to toastedIds, produce a toast
     * and chat line as configured. Finally the cursor moves to the server's latest id if higher,
     * one sound plays if anything was new, and state is saved only when something changed.
     */
    private static void applyFetch(FeedApiClient.NotificationsResult res) {
        if (bootstrapping) {
            // Start from the server's latest notification instead of replaying the backlog.
            fetchCursor = NotificationOrder.initialCursor(res.latest());
            bootstrapping = false;
            saveSync();
            return;
        }
        boolean changed = false;
        boolean hasNew = false;
        List<FeedApiClient.Notif> batch = new ArrayList<>(res.notifications() == null ? List.of() : res.notifications());
        batch.removeIf(n -> n == null || n.id() == null || n.id().isEmpty());
        batch.sort((a, b) -> NotificationOrder.compare(a.id(), b.id()));
        for (FeedApiClient.Notif n : batch) {
            if (n == null || n.id() == null || n.id().isEmpty() || toastedIds.contains(n.id()) || fetchCursor != null && !idGreater(n.id(), fetchCursor)) {
                continue;
            }
            if (HiddenPlayers.isHidden(n.actorId()) && !"request".equals(n.kind())) {
                toastedIds.add(n.id());
                continue;
            }
            if (!hasUnreadId(n.id())) {
                unread.add(n);
                // Evicts from the front so the newest UNREAD_CAP entries remain.
                while (unread.size() > UNREAD_CAP) {
                    unread.remove(0);
                }
                changed = true;
                hasNew = true;
                // add returns false for an id already present, so each id toasts at most once even
                // after it leaves unread.
                if (toastedIds.add(n.id())) {
                    trimToasted();
                    if (FeedConfig.toastNotificationsEnabled()) {
                        toasts.add(new ToastEntry(n, System.currentTimeMillis()));
                    }
                    if (FeedConfig.chatNotificationsEnabled()) {
                        Minecraft mc = Minecraft.getInstance();
                        if (mc.player != null) {
                            mc.gui.getChat().addClientSystemMessage(chatNotification(n));
                        }
                    }
                }
            }
            // Reached for new entries and for ones already unread; hidden-actor entries continued
            // earlier and do not move the cursor here, though the latest-id check below may.
            if (fetchCursor == null || idGreater(n.id(), fetchCursor)) {
                fetchCursor = n.id();
                changed = true;
            }
        }
        // Jumping to the server's latest id also covers entries that were filtered out or not
        // returned in this batch.
        if (res.latest() != null && (fetchCursor == null || idGreater(res.latest(), fetchCursor))) {
            fetchCursor = res.latest();
            changed = true;
        }
        if (hasNew && FeedConfig.notificationSoundEnabled()) {
            // The configured volume is a 0–100 percentage; for example 50 becomes 0.5f.
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(),
                    1f, FeedConfig.notificationSoundVolume() / 100f));
        }
        if (changed) {
            saveSync();
        }
    }

    /**
     * Linear scan over at most UNREAD_CAP entries; id must not be null because equals is called on
     * it.
     */
    public static boolean hasUnreadId(String id) {
        for (FeedApiClient.Notif n : unread) {
            if (id.equals(n.id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the oldest inserted ids until at most TOASTED_CAP remain; for example 302 ids lose
     * their first two.
     */
    private static void trimToasted() {
        while (toastedIds.size() > TOASTED_CAP) {
            Iterator<String> it = toastedIds.iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * Registers a JVM shutdown hook once per process that writes state synchronously, covering
     * exits that skip onLogout.
     */
    private static void ensureShutdownHook() {
        if (shutdownHookRegistered) {
            return;
        }
        shutdownHookRegistered = true;
        Runtime.getRuntime().addShutdownHook(new Thread(NotificationPoller::saveSync, "feed-notif-save"));
    }

    /**
     * Drops expired toasts, then draws up to maxVisibleToasts stacked down from the configured
     * offset, stopping when one would pass the screen bottom. Width fits the wider of the title
     * plus 22 for the icon and avatar, or the body, plus 12 padding, e.g. title 80 and body 110
     * give max(102, 110) + 12 = 122.
     */
    public static void onHud(GuiGraphicsExtractor g) {
        toasts.removeIf(t -> System.currentTimeMillis() - t.shownAt > FeedConfig.toastDurationSeconds() * 1000L);
        if (!FeedConfig.toastNotificationsEnabled()) {
            toasts.clear();
            return;
        }
        if (toasts.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int sw = g.guiWidth();
        // Clamped so one toast fits: on a 200-high screen with offset 190, y becomes 172.
        int y = Math.min(FeedConfig.toastOffsetY(), Math.max(0, g.guiHeight() - TOAST_H));
        int shown = 0;
        // Bounds are reset so toasts not drawn this frame cannot be hit through stale positions.
        for (ToastEntry t : toasts) {
            t.h = 0;
        }
        for (ToastEntry t : toasts) {
            // The limit follows list order, so the oldest toasts take the visible slots.
            if (shown++ >= FeedConfig.maxVisibleToasts()) {
                break;
            }
            if (y + TOAST_H > g.guiHeight()) {
                break;
            }
            String title = FeedUtil.clip(font, RetroUi.flatten(formatReply(FeedConfig.toastTitleTemplate(), t.notif)), 120);
            String body = FeedUtil.clip(font, RetroUi.flatten(formatReply(FeedConfig.toastBodyTemplate(), t.notif)), 120);
            int w = Math.max(font.width(title) + 22, font.width(body)) + 12;
            // Right-aligned toasts measure the horizontal offset from the right edge, then both
            // sides are clamped onscreen.
            int x = FeedConfig.toastOnLeft() ? FeedConfig.toastOffsetX() : sw - w - FeedConfig.toastOffsetX();
            x = Math.max(0, Math.min(x, sw - w));
            boolean hover = isHover(mc, x, y, w, TOAST_H);
            g.fill(x + 3, y + 3, x + w + 3, y + TOAST_H + 3, RetroUi.SHADOW);
            g.fill(x, y, x + w, y + TOAST_H, hover ? RetroUi.HOVER_BG : RetroUi.BG);
            g.outline(x, y, w, TOAST_H, RetroUi.ACCENT);
            PixelIcon.draw(g, "bell", x + 6, y + 5, RetroUi.ACCENT);
            RetroUi.drawAvatar(g, font, t.notif.avatar(), t.notif.author(), x + 16, y + 4, 9);
            g.text(font, title, x + 28, y + 5, RetroUi.ACCENT, false);
            g.text(font, body, x + 6, y + 16, RetroUi.GRAY, false);
            // Stored for onMouseClick, which hit-tests against the last drawn layout.
            t.x = x;
            t.y = y;
            t.w = w;
            t.h = TOAST_H;
            y += TOAST_H + 4;
        }
    }

    /**
     * Handles a left-button press (action 1) with no screen open; clicking a drawn, unexpired
     * toast removes it and opens its post, returning true to consume the click.
     */
    public static boolean onMouseClick(int button, int action) {
        if (!FeedConfig.toastNotificationsEnabled() || action != 1 || button != 0) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            return false;
        }
        double mx = guiMouseX(mc);
        double my = guiMouseY(mc);
        int checked = 0;
        for (ToastEntry t : toasts) {
            if (checked++ >= FeedConfig.maxVisibleToasts()) {
                break;
            }
            // Expiry is rechecked because the toast may have timed out since onHud last ran.
            if (System.currentTimeMillis() - t.shownAt > FeedConfig.toastDurationSeconds() * 1000L) {
                continue;
            }
            if (t.h > 0 && mx >= t.x && mx < t.x + t.w && my >= t.y && my < t.y + t.h) {
                FeedApiClient.Notif n = t.notif;
                toasts.remove(t);
                // Opening is queued on the client thread's task queue.
                mc.execute(() -> PostOpener.open(mc, null, n));
                return true;
            }
        }
        return false;
    }

    public static boolean hasUnread() {
        return !unread.isEmpty();
    }

    public static int unreadCount() {
        return unread.size();
    }

    /** A copy of the notifications behind the unread count. */
    public static List<FeedApiClient.Notif> unreadList() {
        return new ArrayList<>(unread);
    }

    /** Marks every unread notification as seen and clears the toasts. */
    public static void markAllSeen() {
        // Ids are recorded as toasted so a later fetch cannot toast them again.
        for (FeedApiClient.Notif n : unread) {
            if (n.id() != null && !n.id().isEmpty()) {
                toastedIds.add(n.id());
            }
        }
        trimToasted();
        unread.clear();
        toasts.clear();
        saveSync();
    }

    /**
     * Records the id as toasted even if it was never unread, so it will not toast later, then
     * removes it from unread and toasts and persists immediately.
     */
    public static void markNotifRead(String id) {
        if (id == null) {
            return;
        }
        toastedIds.add(id);
        trimToasted();
        unread.removeIf(n -> id.equals(n.id()));
        toasts.removeIf(t -> id.equals(t.notif.id()));
        saveSync();
    }

    /** Marks the notifications of the given post as seen. */
    public static void markRead(String postId) {
        if (postId == null) {
            return;
        }
        // Only entries with a non-null id are recorded as toasted, while the removal below matches
        // on postId alone.
        for (FeedApiClient.Notif n : unread) {
            if (postId.equals(n.postId()) && n.id() != null) {
                toastedIds.add(n.id());
            }
        }
        trimToasted();
        unread.removeIf(n -> postId.equals(n.postId()));
        toasts.removeIf(t -> postId.equals(t.notif.postId()));
        saveSync();
    }

    /**
     * Strict comparison under NotificationOrder; equal ids are not greater.
     */
    private static boolean idGreater(String a, String b) {
        return NotificationOrder.compare(a, b) > 0;
    }

    /**
     * Builds the rendered chat template followed by the post text; when validPostId accepts the
     * post id, it adds a clickable Open that runs the local open command and a Reply that
     * pre-fills the reply command with a trailing space for typing.
     */
    private static Component chatNotification(FeedApiClient.Notif n) {
        MutableComponent out = Component.literal(formatReply(FeedConfig.chatTemplate(), n))
                .append("\n")
                .append(Component.translatable("feed.chat.notification.post", safe(n.postText())));
        if (FeedChatActions.validPostId(n.postId())) {
            String p = "/minefeed_local";
            out.append(" ").append(Component.translatable("feed.chat.action.open")
                    .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                            .withClickEvent(new ClickEvent.RunCommand(p + " open " + n.postId()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("feed.chat.action.open.hover")))));
            out.append(" ").append(Component.translatable("feed.chat.action.reply")
                    .withStyle(s -> s.withColor(ChatFormatting.GREEN).withUnderlined(true)
                            .withClickEvent(new ClickEvent.SuggestCommand(p + " reply " + n.postId() + " "))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("feed.chat.action.reply.hover")))));
        }
        return out;
    }

    /**
     * Fills the template's author, message and post placeholders, each passed through safe.
     */
    private static String formatReply(String template, FeedApiClient.Notif n) {
        return MessageTemplate.render(template, Map.of(
                "author", safe(n.author()),
                "message", safe(n.text()),
                "post", safe(n.postText())));
    }

    /**
     * Null or empty becomes "?", and line breaks become spaces so values stay on one line, e.g.
     * "a\nb" becomes "a b".
     */
    private static String safe(String value) {
        return value == null || value.isEmpty() ? "?" : value.replace('\n', ' ').replace('\r', ' ');
    }

    private static boolean isHover(Minecraft mc, int x, int y, int w, int h) {
        double mx = guiMouseX(mc);
        double my = guiMouseY(mc);
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Scales the raw window mouse position to GUI coordinates, e.g. x 960 in a 1920-wide window
     * with a scaled width of 480 gives 240.
     */
    private static double guiMouseX(Minecraft mc) {
        return mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
    }

    private static double guiMouseY(Minecraft mc) {
        return mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
    }

    /**
     * One file per profile, so each account keeps a separate inbox.
     */
    private static Path file() {
        String owner = Minecraft.getInstance().getUser().getProfileId().toString();
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("feed-notifications-" + owner + ".json");
    }

    /**
     * Shared files without a profile id are read only when the per-profile file is absent.
     */
    private static Path oldJsonFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("feed-notifications.json");
    }

    private static Path legacyFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("feed-notifications.txt");
    }

    /**
     * Resets all state, then reads the first file that exists: the per-profile JSON, the shared
     * JSON, or a text file whose first non-blank line is the cursor. A JSON owned by another
     * profile leaves state empty and bootstraps. Unread entries are restored only from owned
     * version-2 files, while files without a version have their unread ids moved into toastedIds.
     * Errors are logged, keeping whatever was read; a missing cursor always ends in bootstrapping.
     */
    private static void load() {
        // Set first so onTick does not call load again even if reading fails.
        loaded = true;
        ensureShutdownHook();
        unread.clear();
        toastedIds.clear();
        fetchCursor = null;
        bootstrapping = false;
        try {
            Path path = file();
            if (!Files.isRegularFile(path) && Files.isRegularFile(oldJsonFile())) {
                path = oldJsonFile();
            }
            if (Files.isRegularFile(path)) {
                JsonObject o = GSON.fromJson(Files.readString(path), JsonObject.class);
                if (o != null) {
                    String owner = FeedUtil.jstr(o, "owner");
                    String currentOwner = Minecraft.getInstance().getUser().getProfileId().toString();
                    // Owner ids are compared ignoring case.
                    if (owner != null && !owner.equalsIgnoreCase(currentOwner)) {
                        bootstrapping = true;
                        return;
                    }
                    if (o.has("cursor") && !o.get("cursor").isJsonNull()) {
                        fetchCursor = o.get("cursor").getAsString();
                    }
                    if (owner != null && o.has("inboxVersion") && o.get("inboxVersion").getAsInt() == 2
                            && o.has("unread") && o.get("unread").isJsonArray()) {
                        for (JsonElement el : o.getAsJsonArray("unread")) {
                            try {
                                FeedApiClient.Notif n = GSON.fromJson(el, FeedApiClient.Notif.class);
                                if (n != null && n.id() != null && !n.id().isEmpty() && !hasUnreadId(n.id())) {
                                    unread.add(n);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Caps the restored inbox the same way applyFetch does.
                        while (unread.size() > UNREAD_CAP) {
                            unread.remove(0);
                        }
                    }
                    if (o.has("toasted") && o.get("toasted").isJsonArray()) {
                        for (JsonElement el : o.getAsJsonArray("toasted")) {
                            toastedIds.add(el.getAsString());
                        }
                    }
                    // An inbox without inboxVersion: treat its unread ids as toasted, then persist v2.
                    if (!o.has("inboxVersion") && o.has("unread") && o.get("unread").isJsonArray()) {
                        boolean migrated = false;
                        for (JsonElement el : o.getAsJsonArray("unread")) {
                            if (!el.isJsonObject()) continue;
                            String id = FeedUtil.jstr(el.getAsJsonObject(), "id");
                            if (id != null && !id.isEmpty()) { toastedIds.add(id); migrated = true; }
                        }
                        if (migrated) { trimToasted(); saveSync(); }
                    }
                }
                bootstrapping = fetchCursor == null || fetchCursor.isEmpty();
                // State read from the shared file is rewritten into the per-profile file.
                if (!path.equals(file())) saveSync();
            } else if (Files.isRegularFile(legacyFile())) {
                String s = Files.readString(legacyFile()).trim();
                if (!s.isEmpty()) {
                    fetchCursor = s.lines().map(String::trim).filter(l -> !l.isEmpty()).findFirst().orElse(null);
                }
                bootstrapping = fetchCursor == null || fetchCursor.isEmpty();
                // The text-file path saves asynchronously, unlike the JSON paths.
                save();
            }
        } catch (Exception e) {
            Feed.LOG.debug("notification load failed", e);
        }
        if (fetchCursor == null || fetchCursor.isEmpty()) bootstrapping = true;
    }

    /**
     * Runs saveSync on the common pool without waiting for it.
     */
    private static void save() {
        CompletableFuture.runAsync(NotificationPoller::saveSync);
    }

    /**
     * Synchronized so the shutdown hook, async saves and the client thread never write the temp
     * file at once. Writes a .tmp sibling and moves it over the target, atomically where the
     * filesystem allows, so the target is replaced whole. Failures are logged at debug level and
     * dropped.
     */
    private static synchronized void saveSync() {
        try {
            Files.createDirectories(file().getParent());
            JsonObject o = new JsonObject();
            o.addProperty("cursor", fetchCursor);
            o.addProperty("inboxVersion", 2);
            o.addProperty("owner", Minecraft.getInstance().getUser().getProfileId().toString());
            o.add("unread", GSON.toJsonTree(new ArrayList<>(unread)));
            JsonArray toasted = new JsonArray();
            for (String id : toastedIds) {
                toasted.add(id);
            }
            o.add("toasted", toasted);
            Path target = file();
            Path temp = target.resolveSibling(target.getFileName().toString() + ".tmp");
            Files.writeString(temp, GSON.toJson(o));
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Feed.LOG.debug("notification save failed", e);
        }
    }
}
