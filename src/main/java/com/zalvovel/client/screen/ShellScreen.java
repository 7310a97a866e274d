/*
 * Abstract base for the feed screens: it draws a fixed left sidebar of navigation rows, a
 * scrollable community list, an optional update chip and an account footer, and it centers the
 * page content in the space to the right. Both row lists are rebuilt from the notification poller
 * and the cached community data on every render, click and scroll. The click and scroll code
 * repeats the drawing geometry (SB_TOP, SB_ROW, ROW_H, sbScroll), so any change to the layout must
 * be made in both places. Navigation goes through the home FeedScreen and then switches back to
 * it, and subclasses only report which row is active through navId().
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.NotificationPoller;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Hauptnavigation als Sidebar (feed, benachrichtigungen, profil, suche,
 * thema, discord + jede community) plus eingerahmter inhalt daneben.
 */
public abstract class ShellScreen extends RetroScreen {

    protected static final int TITLE_Y = 8;
    private static final int SB_TOP = 22;
    /**
     * Rows are spaced SB_ROW (15) apart, but hover and click only cover ROW_H (13), so the 2 px
     * gap between rows reacts to neither.
     */
    private static final int SB_ROW = 15;
    private static final int ROW_H = 13;

    protected static final int SCROLL_STEP = 18;

    /**
     * A null home means this instance is itself the home screen, so home() casts this and the
     * subclass must then be a FeedScreen.
     */
    private final FeedScreen home;
    /**
     * Pixel offset of the community list, kept between 0 and the overflow that mouseScrolled
     * computes.
     */
    private int sbScroll;

    /**
     * A null id means the row is never marked active, and a null action means the row is neither
     * clickable nor highlighted on hover.
     */
    private record Item(String id, String icon, String label, int color,
                        boolean dim, String badge, int badgeColor, Runnable action) {}

    protected ShellScreen(Component title, FeedScreen home) {
        super(title);
        this.home = home;
    }

    protected FeedScreen home() {
        return home != null ? home : (FeedScreen) this;
    }

    /** aktiver sidebar-eintrag: feed | notifs | mod | profile | search | themes | discord | c:<id>. */
    protected abstract String navId();

    /** sidebar-breite, ab 720 px breiter. */
    protected int sidebarW() {
        return width >= 720 ? 124 : 108;
    }

    /** inhaltsbreite in der flaeche neben der sidebar. */
    @Override
    protected int contentWidth() {
        int avail = width - sidebarW();
        // Example: at width 854 the sidebar is 124, avail is 730, and min(710, 440) gives 440. At
        // width 400 the sidebar is 108, avail is 292, and min(272, 384) gives 272. The result
        // never drops below 120, even when less space is free.
        return Math.max(120, Math.min(avail - 20, avail >= 600 ? 440 : 384));
    }

    @Override
    protected int contentLeft() {
        int sb = sidebarW();
        // Centers the content in the area right of the sidebar. At width 854 this is 124 + (854 -
        // 124 - 440) / 2 = 269.
        return sb + (width - sb - contentWidth()) / 2;
    }

    protected void showHome() {
        // Skips setScreen when the home screen is already showing, so it is not opened again.
        if (minecraft.screen != home()) minecraft.setScreen(home());
    }

    protected String ownId() {
        // Returns null when no account is loaded. openPlayer then receives that null.
        AccountApi.Account a = AccountManager.INSTANCE.account();
        return a == null ? null : a.id();
    }

    // ---- navigation ----------------------------------------------------

    public void openFeed(String space) {
        home().switchSpace(space);
        showHome();
    }

    public void openPlayer(String key) {
        home().openProfile(key);
        showHome();
    }

    public void openHashtag(String space, String tag) {
        home().openHashtag(space, tag);
        showHome();
    }

    private <T extends ModalScreen> void modal(T screen) {
        // Records this screen as the one the modal came from before switching to it.
        screen.from(this);
        minecraft.setScreen(screen);
    }

    // ---- sidebar geometrie ---------------------------------------------

    private List<Item> topItems() {
        // The order of this list sets each row's y position, and clickSidebar walks the same list
        // to hit-test.
        List<Item> items = new ArrayList<>();
        // Unread counts above 99 show as "99" so the badge keeps its width.
        int unread = NotificationPoller.unreadCount();
        items.add(new Item("feed", "home", tr("feed.nav.feed"), 0, false,
                null, 0, () -> openFeed("global")));
        items.add(new Item("notifs", "bell", tr("feed.nav.notifications"), 0, false,
                unread > 0 ? String.valueOf(Math.min(unread, 99)) : null, RetroUi.ACCENT,
                () -> { if (!(this instanceof NotificationsScreen)) minecraft.setScreen(new NotificationsScreen(home())); }));
        // The moderation row appears only when moderation is possible. This changes the row count
        // and moves communitiesTop down by one SB_ROW.
        if (CommunityApi.anyModeration()) {
            CommunityApi.Mine m = CommunityApi.cached();
            int open = m == null ? 0 : m.reportsOpen();
            items.add(new Item("mod", "shield", tr("feed.nav.moderation"), 0, false,
                    open > 0 ? String.valueOf(Math.min(open, 99)) : null, RetroUi.ERROR,
                    () -> { if (!(this instanceof ModerationScreen)) minecraft.setScreen(new ModerationScreen(home())); }));
        }
        items.add(new Item("profile", "user", tr("feed.nav.profile"), 0, false,
                null, 0, () -> openPlayer(ownId())));
        items.add(new Item("search", "search", tr("feed.nav.search"), 0, false,
                null, 0, () -> modal(new SearchScreen(home()))));
        items.add(new Item("themes", "palette", tr("feed.nav.theme"), 0, false,
                null, 0, () -> { if (!(this instanceof ThemeScreen)) minecraft.setScreen(new ThemeScreen(home())); }));
        items.add(new Item("discord", "discord", tr("feed.nav.discord"), 0, false,
                null, 0, () -> Util.getPlatform().openUri(UpdateChecker.discordUrl())));
        return items;
    }

    private List<Item> communityItems() {
        // Rows for joined communities come first, then pending ones, then the join and apply
        // actions. The first two groups are missing when there is no cached data.
        List<Item> items = new ArrayList<>();
        CommunityApi.Mine m = CommunityApi.cached();
        if (m != null) {
            for (CommunityApi.Community c : m.communities()) {
                String badge = null;
                int badgeColor = RetroUi.ACCENT;
                // A moderator with open join requests sees "+N" in the error color, uncapped.
                // Otherwise the unread count is shown, capped at 99, in the accent color.
                if (c.isMod() && c.requests() > 0) {
                    badge = "+" + c.requests();
                    badgeColor = RetroUi.ERROR;
                } else if (c.unread() > 0) {
                    badge = String.valueOf(Math.min(c.unread(), 99));
                }
                String id = c.id();
                items.add(new Item("c:" + id, c.isOwner() ? "crown" : "lock", c.name(), 0, false,
                        badge, badgeColor, () -> openFeed(id)));
            }
            for (CommunityApi.Pending p : m.pending()) {
                // Pending communities have no id and no action, so they are drawn dim and ignore
                // hover and clicks.
                items.add(new Item(null, "clock", p.name(), 0, true, null, 0, null));
            }
        }
        items.add(new Item(null, "key", tr("feed.nav.join"), RetroUi.ACCENT, false,
                null, 0, () -> modal(new JoinCodeScreen(home()))));
        CommunityApi.Application app = m == null ? null : m.application();
        // If an application is pending, a non-clickable-looking "applied" row (which still opens
        // ApplyScreen) is shown. Otherwise the apply row appears only for users who own no
        // community, so an owner with no pending application sees neither row.
        boolean owns = m != null && m.communities().stream().anyMatch(CommunityApi.Community::isOwner);
        if (app != null && app.pending()) {
            items.add(new Item(null, "clock", tr("feed.nav.applied"), 0, true,
                    null, 0, () -> modal(new ApplyScreen(home()))));
        } else if (!owns) {
            items.add(new Item(null, "plus", tr("feed.nav.apply"), RetroUi.ACCENT, false,
                    null, 0, () -> modal(new ApplyScreen(home()))));
        }
        return items;
    }

    private int communitiesTop() {
        // Example: with 6 top rows this gives 22 + 6 * 15 + 6 = 118. The heading is drawn there,
        // and the list starts 11 px lower, at 129.
        return SB_TOP + topItems().size() * SB_ROW + 6;
    }

    private int sidebarBottom() {
        // Leaves 30 px for the account footer, plus 16 px for the update chip when it is shown.
        return height - 30 - (updateLabel() != null ? 16 : 0);
    }

    // ---- zeichnen -------------------------------------------------------

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, RetroUi.PAGE);
        // A 1 px divider on the sidebar's last column. The scissor in renderSidebar stops at sw -
        // 1 so rows never cover it.
        g.fill(sidebarW() - 1, 0, sidebarW(), height, RetroUi.SHADOW);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The page content is drawn first, so the sidebar is painted over anything that overflows
        // into it.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        renderSidebar(g, mouseX, mouseY);
    }

    private void renderSidebar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int sw = sidebarW();
        String active = navId();

        RetroUi.drawBlinkingTitle(g, font, "MineFeed", 6, TITLE_Y, RetroUi.ACCENT);

        int y = SB_TOP;
        for (Item it : topItems()) {
            drawItem(g, it, y, mouseX, mouseY, sw, it.id() != null && it.id().equals(active));
            y += SB_ROW;
        }

        int ct = communitiesTop();
        g.text(font, tr("feed.nav.communities"), 8, ct, RetroUi.GRAY, false);
        int listTop = ct + 11;
        int bottom = sidebarBottom();
        // Clips the community rows to the list band, so partly scrolled rows are cut off at the
        // heading and at the bottom.
        g.enableScissor(0, listTop, sw - 1, bottom);
        y = listTop - sbScroll;
        // When the mouse is outside the band, -1 is passed as mouseY, so clipped rows under the
        // heading or footer never show hover.
        boolean inList = mouseY >= listTop && mouseY < bottom;
        for (Item it : communityItems()) {
            // Rows entirely outside the band are skipped, but y still advances so the rows after
            // them stay aligned.
            if (y + SB_ROW > listTop && y < bottom) {
                drawItem(g, it, y, mouseX, inList ? mouseY : -1, sw, it.id() != null && it.id().equals(active));
            }
            y += SB_ROW;
        }
        g.disableScissor();

        String upd = updateLabel();
        if (upd != null) {
            // The chip sits 2 px under the list bottom, and clickSidebar tests the same band with
            // CHIP_H.
            RetroUi.drawChip(g, font, FeedUtil.clip(font, upd, sw - 20), 6, bottom + 2,
                    UpdateChecker.state() == UpdateChecker.State.OUTDATED
                            ? RetroUi.ERROR : RetroUi.ACCENT, false);
        }

        // The footer hover area begins at by - 3, which is height - 27: the same threshold
        // clickSidebar uses to open the profile.
        int by = height - 24;
        g.fill(6, by - 5, sw - 6, by - 4, RetroUi.SHADOW);
        boolean hover = mouseX >= 0 && mouseX < sw - 1 && mouseY >= by - 3 && mouseY < height;
        if (hover) g.fill(4, by - 3, sw - 5, height - 3, RetroUi.HOVER_BG);
        AccountApi.Account a = AccountManager.INSTANCE.account();
        String nick = a == null ? "?" : a.nick();
        RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(a == null ? null : a.id(), null),
                nick, 8, by, 16);
        g.text(font, FeedUtil.clip(font, nick, sw - 36), 28, by,
                hover ? RetroUi.STRONG : RetroUi.FG, false);
        g.text(font, FeedUtil.clip(font, "@" + (a == null ? "?" : a.tag()), sw - 36), 28, by + 9,
                RetroUi.GRAY, false);
    }

    private void drawItem(GuiGraphicsExtractor g, Item it, int y, int mouseX, int mouseY,
                          int sw, boolean active) {
        int x = 4, w = sw - 10;
        // Hover requires an action, so dim pending rows never highlight.
        boolean hover = it.action() != null && mouseX >= x && mouseX < x + w
                && mouseY >= y && mouseY < y + ROW_H;
        if (active || hover) g.fill(x, y, x + w, y + ROW_H, RetroUi.HOVER_BG);
        if (active) g.fill(x, y, x + 2, y + ROW_H, RetroUi.ACCENT);

        // Color precedence: an explicit row color wins, then dim gray, then FG while active or
        // hovered, and gray otherwise.
        int base = it.color() != 0 ? it.color()
                : it.dim() ? RetroUi.GRAY : (active || hover) ? RetroUi.FG : RetroUi.GRAY;
        // Rows with their own color keep it on hover. Only active rows or plain hovered rows
        // switch to STRONG.
        int labelColor = active ? RetroUi.STRONG : (hover && it.color() == 0) ? RetroUi.STRONG : base;
        PixelIcon.draw(g, it.icon(), x + 6, y + 3, active ? RetroUi.ACCENT : base);

        // The badge is its text width plus 5 px padding. The label is clipped so it never runs
        // under the badge.
        int badgeW = it.badge() == null ? 0 : font.width(it.badge()) + 5;
        g.text(font, FeedUtil.clip(font, it.label(), w - 22 - badgeW), x + 17, y + 3, labelColor, false);
        if (it.badge() != null) {
            // Right-aligns the badge 2 px inside the row's right edge.
            int bx = x + w - badgeW - 2;
            g.fill(bx, y + 2, bx + badgeW, y + ROW_H - 2, it.badgeColor());
            g.text(font, it.badge(), bx + 3, y + 3, RetroUi.BG, false);
        }
    }

    // ---- eingaben -------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y();
        int button = event.button();
        // Left clicks in the sidebar go to widgets first. If no widget takes the click, it is
        // consumed even when no row was hit, so the content never receives sidebar clicks.
        if (button == 0 && mouseX < sidebarW()) {
            if (super.mouseClicked(event, doubleClick)) return true;
            clickSidebar(mouseY);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (mouseX < sidebarW()) {
            // Uses the same list top as renderSidebar: communitiesTop plus 11 for the heading.
            int listTop = communitiesTop() + 11;
            int total = communityItems().size() * SB_ROW;
            int max = Math.max(0, total - (sidebarBottom() - listTop));
            // One wheel notch moves the list by one row (15 px), and a positive dy scrolls toward
            // the top. Example: 14 rows total 210 px, and a 150 px band gives a max of 60.
            sbScroll = Math.max(0, Math.min(max, sbScroll - (int) (dy * SB_ROW)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    /**
     * Top rows are tested without scroll, then community rows with sbScroll, then the update chip
     * and the footer: the same order they are drawn in.
     */
    private void clickSidebar(double mouseY) {
        int y = SB_TOP;
        for (Item it : topItems()) {
            if (mouseY >= y && mouseY < y + ROW_H) {
                if (it.action() != null) it.action().run();
                return;
            }
            y += SB_ROW;
        }
        int listTop = communitiesTop() + 11, bottom = sidebarBottom();
        // Community rows are tested only inside the visible band, so rows scrolled under the
        // heading cannot be clicked.
        if (mouseY >= listTop && mouseY < bottom) {
            y = listTop - sbScroll;
            for (Item it : communityItems()) {
                if (mouseY >= y && mouseY < y + ROW_H) {
                    if (it.action() != null) it.action().run();
                    return;
                }
                y += SB_ROW;
            }
        }
        // The chip is clickable only when a download URL exists, and the link opens behind a
        // confirmation screen.
        if (updateLabel() != null && UpdateChecker.downloadUrl() != null
                && mouseY >= bottom + 2 && mouseY < bottom + 2 + RetroUi.CHIP_H) {
            ConfirmLinkScreen.confirmLinkNow(this, UpdateChecker.downloadUrl());
            return;
        }
        // Any remaining click at or below height - 27 falls in the footer and opens the user's own
        // profile.
        if (mouseY >= height - 27) openPlayer(ownId());
    }

    // ---- hilfen ----------------------------------------------------------

    /** zeichnet einen seitentitel; `tail` erscheint gedaempft dahinter, wenn er noch passt. */
    protected void drawTitle(GuiGraphicsExtractor g, String title, String tail, int x, int y, int maxRight) {
        // The title is clipped to at least 20 px, even when maxRight is left of x.
        String t = FeedUtil.clip(font, title, Math.max(20, maxRight - x));
        g.text(font, t, x, y, RetroUi.FG, false);
        if (tail != null) {
            String s = " · " + tail;
            int sx = x + font.width(t);
            // The tail is drawn only when it fits completely and ends before maxRight. It is never
            // clipped.
            if (sx + font.width(s) < maxRight) g.text(font, s, sx, y, RetroUi.GRAY, false);
        }
    }

    /** zeichnet eine pixel-scrollleiste rechts am inhaltsbereich, nur wenn etwas zu scrollen ist. */
    protected void drawScrollbar(GuiGraphicsExtractor g, int top, int bottom, int scroll, int contentHeight) {
        int viewport = bottom - top;
        if (contentHeight <= viewport) return;
        // Places the bar 6 px right of the content, but never past 4 px from the window edge.
        int x = Math.min(width - 4, contentLeft() + contentWidth() + 6);
        // The thumb height is proportional to the visible share, with a minimum of 16. Example: a
        // viewport of 200 over content of 800 gives 50.
        int barH = Math.max(16, viewport * viewport / contentHeight);
        // Example: with scroll 300 out of a maximum of 600, the thumb sits at top + 150 * 300 /
        // 600 = top + 75.
        int barY = top + (viewport - barH) * scroll / Math.max(1, contentHeight - viewport);
        g.fill(x, top, x + 2, bottom, RetroUi.SHADOW);
        g.fill(x, barY, x + 2, barY + barH, RetroUi.GRAY);
    }

    protected String tr(String key) { return Component.translatable(key).getString(); }
    /**
     * A static variant that takes format arguments, so it can be used without an instance.
     */
    protected static String tr(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /**
     * Any other update state returns null. This hides the chip and gives its 16 px back to the
     * community list.
     */
    private String updateLabel() {
        return switch (UpdateChecker.state()) {
            case UPDATE_AVAILABLE -> Component.translatable("feed.update.chip", UpdateChecker.latest()).getString();
            case OUTDATED -> Component.translatable("feed.update.chip_outdated").getString();
            default -> null;
        };
    }

    /** escape im haupt-shell schliesst den screen, sonst geht es zurueck zum feed. */
    @Override
    public void onClose() {
        // Escape closes only the home screen. Any other shell screen goes back to the feed.
        if (this == home()) super.onClose();
        else showHome();
    }
}
