/*
 * Lists the user's notifications under four filter tabs, with accept and decline buttons drawn
 * inline on community join requests. The list is fetched asynchronously, and tick fetches it again
 * every 20 seconds or whenever the poller's unread count rises. Results are applied on the client
 * thread. Rendering and click handling both walk visible() using the same heightOf and GAP
 * arithmetic, so the row positions drawn match those hit-tested. A decision on a request is stored
 * per notification id in decided, which replaces the buttons with a status line and lets the row
 * open like any other.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedTime;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.HiddenPlayers;
import com.zalvovel.client.NotificationPoller;
import com.zalvovel.client.PostOpener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Notification center: unread + request messages + accept/decline inline. */
public class NotificationsScreen extends ShellScreen {

    /**
     * TABS_Y and LIST_Y are fixed pixel rows for the tab chips and the top of the list; REFRESH_MS
     * is a 20-second re-fetch interval.
     */
    private static final int TABS_Y = 22;
    private static final int LIST_Y = 40;
    private static final int GAP = 6;
    private static final int BTN_H = 13;
    private static final long REFRESH_MS = 20_000L;

    private enum Tab {
        ALL("feed.notifs.tab.all"),
        REPLY("feed.notifs.tab.replies"),
        MENTION("feed.notifs.tab.mentions"),
        COMM("feed.notifs.tab.communities");

        final String key;

        Tab(String key) {
            this.key = key;
        }

        /**
         * A null kind is treated as empty, so only ALL accepts it. COMM takes requests, accepted
         * notices and any kind starting with app_.
         */
        boolean accepts(FeedApiClient.Notif n) {
            String k = n.kind() == null ? "" : n.kind();
            return switch (this) {
                case ALL -> true;
                case REPLY -> k.equals("comment");
                case MENTION -> k.equals("mention");
                case COMM -> k.equals("request") || k.equals("accepted") || k.startsWith("app_");
            };
        }
    }

    /**
     * Static, so the chosen tab carries over to later instances of this screen.
     */
    private static Tab tab = Tab.ALL;

    private List<FeedApiClient.Notif> items = List.of();
    /**
     * Maps a notification id to "..." while a decision is pending, then to the result or error
     * text.
     */
    private final Map<String, String> decided = new HashMap<>();
    private boolean loading;
    private Component error;
    private long lastFetch;
    /**
     * Unread count at the last fetch, compared by tick to detect new arrivals.
     */
    private int lastUnread = -1;
    private int scroll;
    /**
     * Total list height measured during rendering and used by mouseScrolled to clamp scroll.
     */
    private int contentHeight;
    private RetroButton readAll;

    public NotificationsScreen(FeedScreen home) {
        super(Component.translatable("feed.screen.notifications.title"), home);
    }

    @Override
    protected String navId() {
        return "notifs";
    }

    @Override
    protected void init() {
        Component label = Component.translatable("feed.screen.notifications.clear");
        int bw = font.width(label) + 12;
        // Right-aligned to the content area at y=5, and enabled or disabled each tick by the
        // unread count.
        readAll = addRenderableWidget(new RetroButton(contentLeft() + contentWidth() - bw, 5, bw, BTN_H,
                label, b -> NotificationPoller.markAllSeen()));
        // A later init with items already present, or with a fetch in flight, does not start
        // another request.
        if (items.isEmpty() && !loading) {
            fetch();
        }
    }

    private void fetch() {
        loading = true;
        // Time and unread count are recorded when the request starts, so the next refresh is
        // measured from the start, not from completion.
        lastFetch = System.currentTimeMillis();
        lastUnread = NotificationPoller.unreadCount();
        // The callback hops onto the client thread before touching screen state.
        FeedApiClient.INSTANCE.fetchNotifications(null, null).whenComplete((res, ex) -> minecraft.execute(() -> {
            loading = false;
            if (ex != null) {
                // On failure the old items are kept; the error text appears only when the visible
                // list is empty.
                error = FeedApiClient.unwrap(ex).userMessage();
                return;
            }
            error = null;
            items = res.notifications();
        }));
    }

    @Override
    public void tick() {
        super.tick();
        readAll.active = NotificationPoller.unreadCount() > 0;
        // poller-driven refresh: new notifications arriving re-fetch the list
        long now = System.currentTimeMillis();
        // Example: if lastUnread is 2 and the poller now reports 3, the list is re-fetched without
        // waiting for the 20-second interval.
        if (!loading && (now - lastFetch > REFRESH_MS || NotificationPoller.unreadCount() > lastUnread)) {
            fetch();
        }
        // Follows the count downward, for example to 0 after mark-all-seen, so a later rise to 1
        // still triggers a fetch.
        lastUnread = Math.min(lastUnread, NotificationPoller.unreadCount());
    }

    private List<FeedApiClient.Notif> visible() {
        List<FeedApiClient.Notif> out = new ArrayList<>();
        for (FeedApiClient.Notif n : items) {
            if (!tab.accepts(n)) {
                continue;
            }
            // Hidden actors are filtered out, except in join requests.
            if (HiddenPlayers.isHidden(n.actorId()) && !isRequest(n)) {
                continue; // hidden players don't exist, except request inbox
            }
            out.add(n);
        }
        return out;
    }

    private static boolean isRequest(FeedApiClient.Notif n) {
        return "request".equals(n.kind());
    }

    private boolean unread(FeedApiClient.Notif n) {
        return NotificationPoller.hasUnreadId(n.id());
    }

    /** null = no actor line (app notifications show the crown icon instead). */
    private String actor(FeedApiClient.Notif n) {
        String k = n.kind() == null ? "" : n.kind();
        if (k.startsWith("app_")) {
            return null;
        }
        // The @tag is preferred, then the author name. An empty or null author yields no actor
        // line.
        if (n.actorTag() != null) {
            return "@" + n.actorTag();
        }
        return n.author() == null || n.author().isEmpty() ? null : n.author();
    }

    private String line(FeedApiClient.Notif n) {
        String k = n.kind() == null ? "" : n.kind();
        String community = n.communityName() != null ? n.communityName() : "?";
        return switch (k) {
            case "comment" -> tr("feed.notifs.comment");
            case "mention" -> tr("feed.notifs.mention");
            case "request" -> tr("feed.notifs.request", community);
            case "accepted" -> tr("feed.notifs.accepted", community);
            // Kinds not listed here show the notification's own text, flattened.
            default -> RetroUi.flatten(n.text());
        };
    }

    private String quote(FeedApiClient.Notif n) {
        String k = n.kind() == null ? "" : n.kind();
        // Reactions quote the post's text, while comments and mentions quote their own text. Other
        // kinds get no quote.
        String q = switch (k) {
            case "react" -> n.postText();
            case "comment", "mention" -> n.text();
            default -> null;
        };
        q = RetroUi.flatten(q);
        return q.isEmpty() ? null : "«" + q + "»";
    }

    /** Request items are taller: quote row + button row. */
    private int heightOf(FeedApiClient.Notif n) {
        // Rows are 40, 30 or 22 px tall; drawItem relies on 22 to centre single-line rows.
        if (isRequest(n)) {
            return 40;
        }
        return quote(n) != null ? 30 : 22;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int x = contentLeft();
        int w = contentWidth();
        int unread = NotificationPoller.unreadCount();
        // The title may extend up to 6 px left of the mark-all-read button.
        drawTitle(g, title.getString(), unread > 0 ? tr("feed.notifs.new", unread) : null, x, TITLE_Y,
                readAll.getX() - 6);

        int tx = x;
        for (Tab t : Tab.values()) {
            String label = tr(t.key);
            int cw = RetroUi.chipWidth(font, label);
            // Only unselected tabs react to hover. The cw+3 step must match the one in
            // mouseClicked.
            boolean hover = t != tab && mouseX >= tx && mouseX < tx + cw && mouseY >= TABS_Y && mouseY < TABS_Y + RetroUi.CHIP_H;
            RetroUi.drawChip(g, font, label, tx, TABS_Y, hover ? RetroUi.FG : RetroUi.ACCENT, t == tab);
            tx += cw + 3;
        }

        int top = LIST_Y;
        int bottom = height - 4;
        // A mouse outside the list band is passed as -1 so rows hidden by the scissor don't show
        // hover.
        boolean inList = mouseY >= top && mouseY < bottom;
        g.enableScissor(sidebarW(), top, width, bottom);
        int y = top - scroll;
        List<FeedApiClient.Notif> list = visible();
        for (FeedApiClient.Notif n : list) {
            int h = heightOf(n);
            // Rows outside the viewport are skipped but still advance y, so positions stay
            // consistent.
            if (y + h + 3 >= top && y <= bottom) {
                drawItem(g, n, x, y, w, h, inList ? mouseX : -1, inList ? mouseY : -1);
            }
            y += h + GAP;
        }
        // Includes the gap after the last row. For example, rows of 22 and 40 give 22+6+40+6 = 74.
        contentHeight = y + scroll - top;
        if (list.isEmpty()) {
            // An empty list shows loading first, then an error, then the empty message.
            String msg = loading ? tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : "")
                    : error != null ? error.getString()
                    : tr("feed.notifs.empty");
            g.text(font, msg, x + 6, top + 6, error != null ? RetroUi.ERROR : RetroUi.GRAY, false);
        }
        g.disableScissor();
        drawScrollbar(g, top, bottom, scroll, contentHeight);
    }

    private void drawItem(GuiGraphicsExtractor g, FeedApiClient.Notif n, int x, int y, int w, int h,
                          int mouseX, int mouseY) {
        boolean unread = unread(n);
        // An undecided request row gets no hover highlight, since only its buttons respond.
        boolean clickable = !isRequest(n) || decided.containsKey(n.id());
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        RetroUi.drawBox(g, x, y, w, h, hover && clickable);
        if (unread) {
            g.outline(x, y, w, h, RetroUi.ACCENT);
        }
        // avatar, or the crown icon when there is no actor
        String actor = actor(n);
        String key = n.avatar();
        if (actor == null) {
            g.fill(x + 5, y + 3, x + 21, y + 19, RetroUi.HOVER_BG);
            PixelIcon.draw(g, "crown", x + 10, y + 8, RetroUi.ACCENT);
        } else {
            RetroUi.drawAvatar(g, font, key, n.author(), x + 5, y + 3, 16);
        }
        // A 22 px row puts its text at y+7; taller rows use y+4 to leave room for the quote at
        // y+15 and buttons at y+21.
        int ly = h == 22 ? y + 7 : y + 4;
        String time = FeedTime.ago(n.createdAt());
        int timeX = x + w - font.width(time) - 6;
        g.text(font, time, timeX, ly, RetroUi.GRAY, false);
        if (unread) {
            // Small 3x3 unread dot just left of the timestamp.
            g.fill(timeX - 6, ly + 2, timeX - 3, ly + 5, RetroUi.ACCENT);
        }
        int nx = x + 26;
        int limit = timeX - 10;
        if (actor != null) {
            // The actor gets at most half the space left before the timestamp, and never less than
            // 10 px.
            String a = FeedUtil.clip(font, actor, Math.max(10, (limit - nx) / 2));
            g.text(font, a, nx, ly, RetroUi.ACCENT, false);
            nx += font.width(a) + 4;
        }
        g.text(font, FeedUtil.clip(font, line(n), Math.max(10, limit - nx)), nx, ly, RetroUi.FG, false);

        // quote line
        String q = quote(n);
        if (q != null) {
            g.text(font, FeedUtil.clip(font, q, w - 34), x + 26, y + 15, RetroUi.GRAY, false);
        }
        if (isRequest(n)) {
            String done = decided.get(n.id());
            if (done != null) {
                g.text(font, done, x + 26, y + 24, RetroUi.GRAY, false);
            } else {
                String yes = tr("feed.notifs.accept");
                String no = tr("feed.notifs.decline");
                int yw = RetroUi.buttonWidth(font, yes);
                int nw = RetroUi.buttonWidth(font, no);
                // Accept sits at x+26 with decline 4 px after it; clickItem repeats these offsets
                // for its hit tests.
                int by = y + 21;
                boolean hy = mouseX >= x + 26 && mouseX < x + 26 + yw && mouseY >= by && mouseY < by + BTN_H;
                boolean hn = mouseX >= x + 30 + yw && mouseX < x + 30 + yw + nw
                        && mouseY >= by && mouseY < by + BTN_H;
                RetroUi.drawButton(g, font, yes, x + 26, by, yw, BTN_H, hy, true, AccountUi.GREEN);
                RetroUi.drawButton(g, font, no, x + 30 + yw, by, nw, BTN_H, hn, true, RetroUi.FG);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        int x = contentLeft();
        int w = contentWidth();
        // A click in the tab band that misses every chip is not consumed.
        if (mouseY >= TABS_Y && mouseY < TABS_Y + RetroUi.CHIP_H) {
            int tx = x;
            for (Tab t : Tab.values()) {
                int cw = RetroUi.chipWidth(font, tr(t.key));
                if (mouseX >= tx && mouseX < tx + cw) {
                    tab = t;
                    scroll = 0;
                    return true;
                }
                tx += cw + 3;
            }
            return false;
        }
        if (mouseY < LIST_Y || mouseY >= height - 4 || mouseX < x || mouseX >= x + w) {
            return false;
        }
        int y = LIST_Y - scroll;
        for (FeedApiClient.Notif n : visible()) {
            int h = heightOf(n);
            if (mouseY >= y && mouseY < y + h) {
                clickItem(n, x, y, mouseX, mouseY);
                return true;
            }
            y += h + GAP;
        }
        return false;
    }

    private void clickItem(FeedApiClient.Notif n, int x, int y, double mouseX, double mouseY) {
        // On an undecided request, only the two buttons act, and only when community and actor ids
        // are present. Other clicks on the row do nothing.
        if (isRequest(n) && !decided.containsKey(n.id())) {
            int yw = RetroUi.buttonWidth(font, tr("feed.notifs.accept"));
            int nw = RetroUi.buttonWidth(font, tr("feed.notifs.decline"));
            int by = y + 21;
            if (mouseY >= by && mouseY < by + BTN_H && n.communityId() != null && n.actorId() != null) {
                if (mouseX >= x + 26 && mouseX < x + 26 + yw) {
                    decide(n, true);
                } else if (mouseX >= x + 30 + yw && mouseX < x + 30 + yw + nw) {
                    decide(n, false);
                }
            }
            return;
        }
        // Any other row is marked read and then opened.
        NotificationPoller.markNotifRead(n.id());
        PostOpener.open(minecraft, home(), n, this);
    }

    private void decide(FeedApiClient.Notif n, boolean approve) {
        // The placeholder goes in at once, so the buttons disappear and a second click cannot send
        // another decision.
        decided.put(n.id(), "...");
        CommunityApi.decide(n.communityId(), n.actorId(), approve).whenComplete((v, ex) -> minecraft.execute(() -> {
            if (ex != null) {
                // An error stays as the row's final text; the buttons do not come back.
                decided.put(n.id(), FeedApiClient.unwrap(ex).userMessage().getString());
                return;
            }
            decided.put(n.id(), tr(approve ? "feed.notifs.accepted_done" : "feed.notifs.declined_done"));
            NotificationPoller.markNotifRead(n.id());
            // After success, the home screen reloads its community list.
            home().loadCommunities();
        }));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (super.mouseScrolled(mouseX, mouseY, dx, dy)) {
            return true;
        }
        // Scroll is clamped between 0 and contentHeight minus the viewport; with 300 px of content
        // and a 200 px viewport, the maximum is 100. The event is always consumed.
        int viewport = height - 4 - LIST_Y;
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewport), scroll - (int) (dy * SCROLL_STEP)));
        return true;
    }
}
