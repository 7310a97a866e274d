package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedTime;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.ModerationApi;
import com.zalvovel.client.PostOpener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Report queue for server moderators and community mods: each reported post or comment with its
 * reasons and reporters, to open, dismiss, delete or (server moderators) ban its author.
 */
public class ModerationScreen extends ShellScreen {

    private static final int LIST_Y = 24;
    private static final int GAP = 6;
    private static final int BTN_H = 13;
    /** Body lines drawn at most per text, so one long post does not fill the queue. */
    private static final int MAX_TEXT_LINES = 3;

    private record Line(String text, int color) {}

    private record Btn(int x, int y, int w, int h, Runnable action) {}

    /** Null until the queue has loaded. */
    private List<ModerationApi.Report> reports;
    private boolean offline;
    private boolean loading;
    private boolean busy;
    private Component status;
    private int statusColor = RetroUi.ERROR;
    private int scroll;
    private int contentHeight;
    private int listBottom;
    /** Click regions of the last frame's buttons. */
    private final List<Btn> btns = new ArrayList<>();

    public ModerationScreen(FeedScreen home) {
        super(Component.translatable("feed.nav.moderation"), home);
    }

    /** Sample reports instead of the server's queue; actions then stay local. */
    public ModerationScreen preview(List<ModerationApi.Report> reports) {
        this.reports = new ArrayList<>(reports);
        this.offline = true;
        return this;
    }

    @Override
    protected String navId() {
        return "mod";
    }

    /** The same label on the report screen's chips and on this queue's. */
    public static String reasonLabel(String reason) {
        return Component.translatable("feed.report.reason." + reason).getString();
    }

    @Override
    protected void init() {
        // init runs again when a dialog returns here, so a loaded queue is kept.
        if (reports == null && !offline && !loading) load();
    }

    private void load() {
        loading = true;
        ModerationApi.reports().whenComplete((list, ex) -> minecraft.execute(() -> {
            loading = false;
            if (ex != null) {
                setStatus(ModerationApi.describe(ex), RetroUi.ERROR);
                return;
            }
            reports = new ArrayList<>(list);
        }));
    }

    private void setStatus(Component text, int color) {
        status = text;
        statusColor = color;
    }

    // ---- actions ----------------------------------------------------------

    private void confirmDelete(ModerationApi.Report r) {
        boolean comment = r.commentId() != null;
        minecraft.setScreen(new RetroConfirmScreen(this,
                Component.translatable(comment ? "feed.comment.delete_title" : "feed.screen.post.delete_title"),
                Component.translatable(comment ? "feed.comment.delete_confirm" : "feed.screen.post.delete_confirm"),
                Component.translatable(comment ? "feed.comment.delete" : "feed.screen.post.delete"), true, () -> {
                    minecraft.setScreen(this);
                    resolve(r, "delete");
                }));
    }

    private void ban(ModerationApi.Report r) {
        ModerationApi.Author a = r.author();
        BanScreen s = new BanScreen(home(), a.id(), a.nick(), r.id(), r.commentId(), (until, deleted) -> {
            setStatus(Component.translatable("feed.mod.done.banned"), AccountUi.GREEN);
            // Deleting the content with the ban closes its reports on the server, so the queue
            // and the badge are fetched again.
            if (!offline) {
                load();
                home().loadCommunities();
            }
        });
        if (offline) s.offline();
        s.from(this);
        minecraft.setScreen(s);
    }

    /** Dismisses the report or deletes the content; either way it leaves the queue and the badge. */
    private void resolve(ModerationApi.Report r, String action) {
        Component done = Component.translatable("delete".equals(action) ? "feed.mod.done.deleted" : "feed.mod.done.dismissed");
        if (offline) {
            // The server never counted the sample reports, so the badge stays.
            handled(r, 0, done);
            return;
        }
        busy = true;
        status = null;
        ModerationApi.resolve(r, action).whenComplete((n, ex) -> minecraft.execute(() -> {
            busy = false;
            if (ex != null) {
                setStatus(ModerationApi.describe(ex), RetroUi.ERROR);
                return;
            }
            handled(r, n, done);
        }));
    }

    private void handled(ModerationApi.Report r, int n, Component done) {
        reports.remove(r);
        CommunityApi.reportsHandled(n);
        setStatus(done, AccountUi.GREEN);
    }

    // ---- drawing ----------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        btns.clear();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int x = contentLeft();
        int w = contentWidth();
        drawTitle(g, title.getString(), reports == null || reports.isEmpty() ? null : String.valueOf(reports.size()),
                x, TITLE_Y, x + w);

        int top = LIST_Y;
        // The status line takes the last 16 px when there is one.
        listBottom = height - (status != null ? 16 : 4);
        boolean in = mouseY >= top && mouseY < listBottom;
        int mx = in ? mouseX : -1, my = in ? mouseY : -1;
        g.enableScissor(sidebarW(), top, width, listBottom);
        int y = top - scroll;
        if (reports == null || reports.isEmpty()) {
            String msg = loading ? tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : "")
                    : reports == null ? "" : tr("feed.mod.empty");
            g.text(font, msg, x + 6, y + 6, RetroUi.GRAY, false);
        } else {
            for (ModerationApi.Report r : reports) y = drawReport(g, r, x, y, w, mx, my) + GAP;
        }
        g.disableScissor();
        contentHeight = y + scroll - top;
        // A handled report shortens the list, so the scroll is pulled back into it.
        scroll = Math.min(scroll, Math.max(0, contentHeight - (listBottom - top)));
        drawScrollbar(g, top, listBottom, scroll, contentHeight);
        if (status != null) {
            g.text(font, FeedUtil.clip(font, status.getString(), w), x, height - 12, statusColor, false);
        }
    }

    /** Draws one report and returns the y below it. */
    private int drawReport(GuiGraphicsExtractor g, ModerationApi.Report r, int x, int y, int w,
                           int mouseX, int mouseY) {
        int nx = x + 26;
        List<Line> body = body(r, x + w - 6 - nx);
        // Header 26, reason chips 16, the body lines, then the button row.
        int by = y + 44 + body.size() * 10;
        int h = by + BTN_H + 5 - y;
        // Reports outside the list band are only measured.
        if (y + h < LIST_Y || y > listBottom) return y + h;
        RetroUi.drawBox(g, x, y, w, h, false);

        ModerationApi.Author a = r.author();
        String nick = a.nick() != null ? a.nick() : "?";
        RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(a.id(), a.avatar()), nick, x + 5, y + 5, 16);
        String count = tr("feed.mod.count", r.count());
        int cx = x + w - 6 - RetroUi.chipWidth(font, count);
        RetroUi.drawChip(g, font, count, cx, y + 3, RetroUi.ERROR, r.count() > 1);
        String name = FeedUtil.clip(font, nick, Math.max(10, cx - 6 - nx));
        g.text(font, name, nx, y + 4, RetroUi.FG, false);
        int tagX = nx + font.width(name) + 4;
        if (a.tag() != null && tagX < cx - 26) {
            g.text(font, FeedUtil.clip(font, "@" + a.tag(), cx - 6 - tagX), tagX, y + 4, RetroUi.GRAY, false);
        }
        String space = "global".equals(r.space()) ? tr("feed.space.global")
                : r.spaceName() != null ? r.spaceName() : r.space();
        String meta = space + (r.commentId() != null ? " · " + tr("feed.mod.comment") : "") + " · " + FeedTime.ago(r.at());
        g.text(font, FeedUtil.clip(font, meta, x + w - 6 - nx), nx, y + 14, RetroUi.GRAY, false);

        int chipX = nx;
        for (String reason : r.reasons()) {
            String label = reasonLabel(reason);
            int cw = RetroUi.chipWidth(font, label);
            // One row of chips; what does not fit is left out.
            if (chipX + cw > x + w - 6) break;
            RetroUi.drawChip(g, font, label, chipX, y + 26, RetroUi.ERROR, false);
            chipX += cw + 3;
        }
        int ly = y + 42;
        for (Line l : body) {
            g.text(font, l.text(), nx, ly, l.color(), false);
            ly += 10;
        }

        int bx = nx;
        bx += button(g, tr("feed.mod.open"), bx, by, RetroUi.FG, mouseX, mouseY,
                () -> PostOpener.open(minecraft, home(), r.id(), this));
        bx += button(g, tr("feed.mod.dismiss"), bx, by, RetroUi.FG, mouseX, mouseY, () -> resolve(r, "dismiss"));
        bx += button(g, tr("feed.screen.post.delete"), bx, by, RetroUi.ERROR, mouseX, mouseY, () -> confirmDelete(r));
        // Banning is for server moderators, and never of oneself.
        if (CommunityApi.serverMod() && a.id() != null && !FeedApiClient.isMine(a.id())) {
            button(g, tr("feed.mod.ban"), bx, by, RetroUi.ERROR, mouseX, mouseY, () -> ban(r));
        }
        return y + h;
    }

    /** The reported text with spoilers hidden, the text before an edit, the reporters and their notes. */
    private List<Line> body(ModerationApi.Report r, int w) {
        List<Line> out = new ArrayList<>();
        String text = TagText.hideSpoilers(RetroUi.flatten(r.text()));
        if (r.image()) text = (tr("feed.mod.image") + " " + text).trim();
        wrap(out, "«" + text + "»", w, RetroUi.FG);
        if (r.originalText() != null) {
            wrap(out, tr("feed.mod.edited", TagText.hideSpoilers(RetroUi.flatten(r.originalText()))), w, RetroUi.GRAY);
        }
        List<String> tags = new ArrayList<>();
        for (String t : r.reporters()) tags.add("@" + t);
        out.add(new Line(FeedUtil.clip(font, tr("feed.mod.reporters", String.join(", ", tags)), w), RetroUi.GRAY));
        for (String d : r.details()) out.add(new Line(FeedUtil.clip(font, "— " + RetroUi.flatten(d), w), RetroUi.GRAY));
        return out;
    }

    private void wrap(List<Line> out, String text, int w, int color) {
        List<String> lines = RetroUi.wrap(font, text, w);
        for (int i = 0; i < Math.min(lines.size(), MAX_TEXT_LINES); i++) {
            // The last line shown says with its ellipsis that more follows.
            String l = i == MAX_TEXT_LINES - 1 && lines.size() > MAX_TEXT_LINES ? lines.get(i) + "…" : lines.get(i);
            out.add(new Line(FeedUtil.clip(font, l, w), color));
        }
    }

    /** A button that only registers its click while no request runs; returns its width plus the gap. */
    private int button(GuiGraphicsExtractor g, String label, int x, int y, int color, int mouseX, int mouseY,
                       Runnable action) {
        int w = RetroUi.buttonWidth(font, label);
        boolean hover = !busy && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + BTN_H;
        RetroUi.drawButton(g, font, label, x, y, w, BTN_H, hover, !busy, color);
        if (!busy) btns.add(new Btn(x, y, w, BTN_H, action));
        return w + 4;
    }

    // ---- input ------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        double mouseX = event.x(), mouseY = event.y();
        // Buttons scrolled under the title or the status line are not clickable.
        if (event.button() != 0 || busy || mouseY < LIST_Y || mouseY >= listBottom) return false;
        for (Btn b : new ArrayList<>(btns)) {
            if (mouseX >= b.x() && mouseX < b.x() + b.w() && mouseY >= b.y() && mouseY < b.y() + b.h()) {
                b.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (super.mouseScrolled(mouseX, mouseY, dx, dy)) return true;
        int viewport = listBottom - LIST_Y;
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewport), scroll - (int) (dy * SCROLL_STEP)));
        return true;
    }
}
