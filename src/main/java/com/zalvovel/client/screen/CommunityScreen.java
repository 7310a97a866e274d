/*
 * Shows one community as a row of tab chips above either a scrolled list (codes, members or join
 * requests) or a settings page that the owner can edit and other members only read. Each init
 * builds the widgets for the current tab and calls load, which fetches that tab's list in the
 * background and stores it on the client thread; lists that are still null are drawn as a loading
 * line. Drawing reads only the fields and records clickable regions in btns each frame, and
 * mouseClicked runs the first region under the cursor. Server calls go through act, save,
 * confirmNsfw or leaveOrDelete, which set busy, show the result in the status line and refresh the
 * home screen's community list.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedTime;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Экран сообщества: вкладки кодов, участников, заявок и настроек. Коды и заявки доступны
 * только наставнику или владельцу.
 */
public class CommunityScreen extends ShellScreen {

    /** Вкладки экрана; CODES и REQUESTS видны только наставнику или владельцу. */
    public enum Tab { CODES, MEMBERS, REQUESTS, SETTINGS }

    /**
     * Day and month in the system time zone, used for code expiry dates and member join dates.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM").withZone(ZoneId.systemDefault());
    /**
     * Layout constants in GUI pixels: tab chip row, top of the list or settings area, gap between
     * cards, button height (also the height of button hit regions), label column width, settings
     * row step and the height of the about text area.
     */
    private static final int TABS_Y = 24;
    private static final int LIST_Y = 42;
    private static final int GAP = 5;
    private static final int BTN_H = 13;
    private static final int LABEL_W = 78;
    private static final int ROW = 22;
    private static final int ABOUT_H = 40;

    /**
     * Not final: save and confirmNsfw replace it with the community the server returns, so labels
     * and the settings change check use the new values.
     */
    private CommunityApi.Community community;
    private Tab tab;
    /**
     * Each list stays null until its response arrives; the render methods treat null as still
     * loading and an empty list as nothing to show.
     */
    private List<CommunityApi.Code> codes;
    private List<CommunityApi.Member> members;
    private List<CommunityApi.JoinRequest> requests;
    /**
     * The code last copied and when, in milliseconds; its copy button reads as copied for 2000 ms
     * afterwards.
     */
    private String copied;
    private long copiedAt;
    /**
     * contentHeight is measured in extractRenderState and read by mouseScrolled to limit scroll.
     */
    private int scroll, contentHeight;
    /**
     * While true, button draws every button disabled and mouseClicked ignores region clicks, so a
     * second request cannot start before the first ends.
     */
    private boolean busy;
    private Component status;
    private int statusColor = RetroUi.ERROR;
    /**
     * Click regions for the current frame; cleared at the start of each extractRenderState and
     * filled by button, chip and hit.
     */
    private final List<Btn> btns = new ArrayList<>();
    /**
     * Vertical clip band stored with each new region; while the list is drawn it matches the
     * scissor, so rows scrolled out of view cannot be clicked. Outside the list the band is wide
     * enough to never reject a click.
     */
    private int clipTop = 0, clipBottom = 100_000;

    private EditBox nameBox, descBox;
    private MultiLineEditBox aboutBox;
    private EditBox linksBox;
    /**
     * Owner's unsaved settings in the order name, description, about, links; it outlives
     * rebuildWidgets because init only seeds it while it is null.
     */
    private String[] draft;
    /**
     * Set by preview; load then returns at once, so the preset lists are never overwritten.
     */
    private boolean offline;

    public CommunityScreen(FeedScreen home, CommunityApi.Community community) {
        super(Component.literal(community.name()), home);
        this.community = community;
        // Moderators start on codes, everyone else on members, the first tab tabs() gives each of
        // them.
        this.tab = community.isMod() ? Tab.CODES : Tab.MEMBERS;
    }

    /** Открыть сразу на конкретной вкладке; если она недоступна — остаётся прежняя. */
    public CommunityScreen tab(Tab t) {
        // A tab missing from tabs() for this role, such as CODES for a plain member, is ignored.
        if (tabs().contains(t)) tab = t;
        return this;
    }

    /** Заранее заданные данные вместо запросов в сеть. */
    public CommunityScreen preview(List<CommunityApi.Code> codes, List<CommunityApi.Member> members,
                                   List<CommunityApi.JoinRequest> requests) {
        // Non-null lists here skip the loading line, and offline stops load from replacing them.
        this.codes = codes;
        this.members = members;
        this.requests = requests;
        this.offline = true;
        return this;
    }

    boolean offline() { return offline; }

    /** Актуальный объект сообщества. */
    public CommunityApi.Community community() { return community; }

    /**
     * Navigation id built from the community id, for example c:42 for id 42.
     */
    @Override protected String navId() { return "c:" + community.id(); }

    @Override
    protected void init() {
        // The back button width is text width plus 12; extractRenderState computes the same width
        // to place the title, so both must change together.
        Component back = Component.translatable("feed.profile.back");
        addRenderableWidget(new RetroButton(contentLeft(), 5, font.width(back) + 12, BTN_H, back,
                b -> openFeed(community.id())));

        // The new-code button is right-aligned above the list: LIST_Y - BTN_H - 6 = 42 - 13 - 6 =
        // 23. Passing null to editCode asks CodeScreen for a new code.
        if (tab == Tab.CODES && community.isMod()) {
            Component add = Component.translatable("feed.manage.codes.new");
            int w = font.width(add) + 12;
            addRenderableWidget(new RetroButton(contentLeft() + contentWidth() - w, LIST_Y - BTN_H - 6,
                    w, BTN_H, add, b -> editCode(null)).color(RetroUi.ACCENT));
        }

        // init runs again on every rebuild, so the old field references are dropped; otherwise
        // extractBackground would keep drawing settings fields on other tabs.
        nameBox = null; descBox = null; aboutBox = null; linksBox = null;
        if (tab == Tab.SETTINGS && community.isOwner()) {
            // Seeded once from the community, with null texts as empty strings so the trim
            // comparisons in renderSettings never meet null.
            if (draft == null) draft = new String[]{
                    community.name(), nz(community.description()), nz(community.about()), nz(community.links())};
            // Fields start right of the label column and fill the rest of the width.
            int fx = contentLeft() + LABEL_W, fw = contentWidth() - LABEL_W;
            int y = LIST_Y;

            // Each y step here must match the label steps in renderSettings: name at 42,
            // description at 64, about at 86, links at 86 + 40 + 12 = 138.
            nameBox = addRenderableWidget(AccountUi.field(font, fx, y, fw, 32,
                    Component.translatable("feed.manage.settings.name"))); y += ROW;
            descBox = addRenderableWidget(AccountUi.field(font, fx, y, fw, 200,
                    Component.translatable("feed.manage.settings.description"))); y += ROW;
            // Многострочное поле для «О сообществе».
            aboutBox = RetroTextArea.create(font, fx, y, fw, ABOUT_H,
                    Component.translatable("feed.apply.about_hint"), Component.empty()); y += ABOUT_H + 12;
            // MultiLineEditBox caps its text at 1000 characters.
            aboutBox.setCharacterLimit(1000);
            addRenderableWidget(aboutBox);
            linksBox = addRenderableWidget(AccountUi.field(font, fx, y, fw, 300,
                    Component.translatable("feed.apply.links_hint")));

            // Values are set before the responders are attached, then every edit is written back
            // into draft so a rebuild restores what was typed.
            nameBox.setValue(draft[0]); descBox.setValue(draft[1]);
            aboutBox.setValue(draft[2]); linksBox.setValue(draft[3]);
            nameBox.setResponder(v -> draft[0] = v);
            descBox.setResponder(v -> draft[1] = v);
            aboutBox.setValueListener(v -> draft[2] = v);
            linksBox.setResponder(v -> draft[3] = v);
        }
        // Runs on every init, so switching tabs or resizing fetches the current tab's list again.
        load();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Fixed order for the chip row; moderators see four tabs, others only members and settings.
     */
    private List<Tab> tabs() {
        List<Tab> list = new ArrayList<>();
        if (community.isMod()) list.add(Tab.CODES);
        list.add(Tab.MEMBERS);
        if (community.isMod()) list.add(Tab.REQUESTS);
        list.add(Tab.SETTINGS);
        return list;
    }

    /**
     * Clicking the selected chip does nothing; otherwise scroll and status reset and
     * rebuildWidgets calls init, which loads the new tab.
     */
    private void switchTab(Tab t) {
        if (t == tab) return;
        tab = t; scroll = 0; status = null;
        rebuildWidgets();
    }

    /**
     * Results are assigned inside minecraft.execute so the lists only change on the client thread
     * that draws them. The settings tab fetches nothing, since it reads the community object.
     */
    private void load() {
        if (offline) return;
        String id = community.id();
        switch (tab) {
            case CODES -> track(CommunityApi.codes(id).thenAccept(
                    l -> minecraft.execute(() -> codes = l)));
            case MEMBERS -> track(CommunityApi.members(id).thenAccept(
                    l -> minecraft.execute(() -> members = l)));
            case REQUESTS -> track(CommunityApi.requests(id).thenAccept(
                    l -> minecraft.execute(() -> requests = l)));
            default -> {}
        }
        // Число заявок показывается на вкладке — подгружаем его и на остальных вкладках.
        if (community.isMod() && tab != Tab.REQUESTS)
            CommunityApi.requests(id).thenAccept(l -> minecraft.execute(() -> requests = l));
    }

    /**
     * Only failures matter here: the error text is put in the status line on the client thread,
     * and success needs nothing because the load callback already stored the data.
     */
    private void track(CompletableFuture<?> f) {
        f.whenComplete((r, ex) -> {
            if (ex != null) minecraft.execute(() -> setStatus(CommunityApi.describe(ex), RetroUi.ERROR));
        });
    }

    private void setStatus(Component text, int color) { status = text; statusColor = color; }

    /**
     * Shared path for list actions: blocks buttons, clears old status, and on success shows ok in
     * green (or nothing when ok is null), reloads the current tab and refreshes the home community
     * list. On failure nothing is reloaded.
     */
    private void act(CompletableFuture<?> f, Component ok) {
        busy = true; status = null;
        f.whenComplete((r, ex) -> minecraft.execute(() -> {
            busy = false;
            if (ex != null) { setStatus(CommunityApi.describe(ex), RetroUi.ERROR); return; }
            if (ok != null) setStatus(ok, AccountUi.GREEN);
            load();
            home().loadCommunities();
        }));
    }

    /** Перезагружает данные после изменения кодов. */
    void codesChanged() { load(); }

    /**
     * code is null for a new code; CodeScreen gets this screen so it can come back here.
     */
    private void editCode(CommunityApi.Code code) {
        CodeScreen s = new CodeScreen(home(), this, community.id(), code);
        s.from(this);
        minecraft.setScreen(s);
    }

    /**
     * The same key titles the dialog and labels its confirm button. On yes this screen is shown
     * again before the action runs, so the action's status and busy flag land on the visible
     * screen.
     */
    private void confirm(String titleKey, Component message, boolean danger, Runnable yes) {
        minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable(titleKey), message,
                Component.translatable(titleKey), danger, () -> { minecraft.setScreen(this); yes.run(); }));
    }

    // --- render ---------------------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Draws frames for the single-line fields that exist on this tab; the about area is not in
        // this array.
        super.extractBackground(g, mouseX, mouseY, partial);
        for (EditBox f : new EditBox[]{ nameBox, descBox, linksBox })
            if (f != null) AccountUi.drawField(g, f);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Cleared before super so regions from the previous frame, or from another tab, are never
        // clicked.
        btns.clear();
        super.extractRenderState(g, mouseX, mouseY, partial);

        int x = contentLeft(), w = contentWidth();
        int backW = font.width(Component.translatable("feed.profile.back")) + 12;
        int tx = x + backW + 8;
        // Crown for the owner, lock for others, then the title starts 10 px to its right.
        PixelIcon.draw(g, community.isOwner() ? "crown" : "lock", tx, TITLE_Y, RetroUi.ACCENT);
        drawTitle(g, community.name(), tr(community.isMod() ? "feed.manage.sub" : "feed.manage.sub_member"),
                tx + 10, TITLE_Y, x + w);

        // Вкладки.
        int cx = x;
        // Chips run left to right with 3 px between them; chip returns each width. Member count
        // and pending request count are part of the labels.
        for (Tab t : tabs()) {
            String label = switch (t) {
                case CODES -> tr("feed.manage.tab.codes");
                case MEMBERS -> tr("feed.manage.tab.members") + " " + community.members();
                case REQUESTS -> tr("feed.manage.tab.requests")
                        + (requestsCount() > 0 ? " " + requestsCount() : "");
                case SETTINGS -> tr(community.isOwner() ? "feed.manage.tab.settings" : "feed.manage.tab.about");
            };
            // Невыбранная вкладка с ожидающими заявками подсвечивается красным.
            int color = t == Tab.REQUESTS && requestsCount() > 0 && t != tab ? RetroUi.ERROR : RetroUi.ACCENT;
            cx += chip(g, label, cx, TABS_Y, color, t == tab, mouseX, mouseY, () -> switchTab(t)) + 3;
        }

        if (tab == Tab.SETTINGS) {
            renderSettings(g, x, w, mouseX, mouseY);
        } else {
            // The list ends 16 px above the bottom when a status line is shown, 4 px otherwise;
            // mouseScrolled uses the same rule.
            int top = LIST_Y, bottom = height - (status != null ? 16 : 4);
            boolean in = mouseY >= top && mouseY < bottom;
            // A cursor outside the list area is passed as -1 so rows hidden by the scissor never
            // draw hover.
            int mx = in ? mouseX : -1, my = in ? mouseY : -1;

            g.enableScissor(sidebarW(), top, width, bottom);
            clipTop = top; clipBottom = bottom;
            // Rows start scroll pixels above the list top; each render method returns the y just
            // below its last row.
            int y = top - scroll;
            y = switch (tab) {
                case CODES -> renderCodes(g, x, y, w, mx, my);
                case MEMBERS -> renderMembers(g, x, y, w, mx, my);
                case REQUESTS -> renderRequests(g, x, y, w, mx, my);
                default -> y;
            };
            // The band is reset so regions added after the list are not limited to it.
            clipTop = 0; clipBottom = 100_000;
            g.disableScissor();

            // Total list height without scroll. Example: top 42, scroll 10 and a returned y of 300
            // give 300 + 10 - 42 = 268.
            contentHeight = y + scroll - top;
            drawScrollbar(g, top, bottom, scroll, contentHeight);
        }

        if (status != null) {
            // Status text is cut to the content width so it stays on one line.
            String s = FeedUtil.clip(font, status.getString(), w);
            g.text(font, s, x, height - 12, statusColor, false);
        }
    }

    /**
     * Uses the loaded list when present; before it arrives, the request count of the cached
     * community with this id is used, or 0 if none is cached.
     */
    private int requestsCount() {
        if (requests != null) return requests.size();
        CommunityApi.Community c = CommunityApi.cachedById(community.id());
        return c == null ? 0 : c.requests();
    }

    // --- коды -----------------------------------------------------------------------------------

    private int renderCodes(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
        // Each code card is 28 px high; finished codes get a dark outline and gray text.
        if (codes == null) return loadingLine(g, x, y);
        if (codes.isEmpty()) return emptyLine(g, x, y, w, "feed.manage.codes.empty");

        for (CommunityApi.Code c : codes) {
            int h = 28;
            boolean dead = c.dead();
            RetroUi.drawBox(g, x, y, w, h, false);
            if (dead) g.outline(x, y, w, h, RetroUi.SHADOW);

            // Справа правка и копирование, слева — сам код и его заметка.
            int bx = x + w - 6, by = y + 8;
            String edit = tr("feed.manage.codes.edit");
            bx -= RetroUi.buttonWidth(font, edit);
            button(g, edit, bx, by, RetroUi.FG, mouseX, mouseY, () -> editCode(c));
            if (dead) {
                // A finished code shows a gray label instead of a copy button.
                String d = tr("feed.manage.codes.dead");
                bx -= font.width(d) + 8;
                g.text(font, d, bx, y + 10, RetroUi.GRAY, false);
            } else {
                // Compared by code text, so only the copied code's button turns green, and only
                // for two seconds.
                boolean justCopied = c.code().equals(copied)
                        && System.currentTimeMillis() - copiedAt < 2000;
                String copy = tr(justCopied ? "feed.manage.codes.copied" : "feed.manage.codes.copy");
                bx -= RetroUi.buttonWidth(font, copy) + 4;
                button(g, copy, bx, by, justCopied ? AccountUi.GREEN : RetroUi.FG, mouseX, mouseY, () -> {
                    minecraft.keyboardHandler.setClipboard(c.code());
                    copied = c.code(); copiedAt = System.currentTimeMillis();
                });
            }

            // Text column from x + 6 up to 8 px before the leftmost button.
            int textW = bx - 8 - (x + 6);
            String code = FeedUtil.clip(font, c.code(), textW);
            g.text(font, code, x + 6, y + 5, dead ? RetroUi.GRAY : RetroUi.ACCENT, false);
            // The note follows the code on the same line only when more than 20 px remain;
            // otherwise it is left out.
            if (!nz(c.note()).isEmpty()) {
                int nx = x + 6 + font.width(code) + 6;
                if (textW - (nx - x - 6) > 20)
                    g.text(font, FeedUtil.clip(font, c.note(), textW - (nx - x - 6)), nx, y + 5,
                            dead ? RetroUi.GRAY : RetroUi.FG, false);
            }
            g.text(font, FeedUtil.clip(font, codeMeta(c), textW), x + 6, y + 16, RetroUi.GRAY, false);
            y += h + GAP;
        }
        // Explanatory note under the list; its bottom plus 4 is the end of the content.
        return AccountUi.drawWrapped(g, font, tr("feed.manage.codes.note"), x, y + 2, w, RetroUi.GRAY) + 4;
    }

    /**
     * Builds the gray detail line as uses, validity and join mode joined by dots. Example: 3 uses
     * with no limit, an expiry in the past and approval on give the uses text with 3 and ∞, the
     * expired text with its day.month date, then the approval text.
     */
    String codeMeta(CommunityApi.Code c) {
        String uses = tr("feed.manage.codes.uses", c.uses(), c.maxUses() == null ? "∞" : String.valueOf(c.maxUses()));
        long now = System.currentTimeMillis();
        String until = c.expiresAt() == null ? tr("feed.manage.codes.forever")
                : c.expiresAt() <= now
                ? tr("feed.manage.codes.expired", DAY.format(Instant.ofEpochMilli(c.expiresAt())))
                : tr("feed.manage.codes.until", DAY.format(Instant.ofEpochMilli(c.expiresAt())));
        String mode = tr(c.approval() ? "feed.manage.codes.approval" : "feed.manage.codes.instant");
        return uses + " · " + until + " · " + mode;
    }

    // --- участники ------------------------------------------------------------------------------

    private int renderMembers(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
        // Member cards are 26 px high, with the owner's card outlined in the accent color.
        if (members == null) return loadingLine(g, x, y);

        for (CommunityApi.Member m : members) {
            int h = 26;
            // self marks the viewer's own card: it gets accent text and no kick or role buttons.
            boolean self = FeedApiClient.isMine(m.id());
            boolean owner = "owner".equals(m.role()), mod = "mod".equals(m.role());
            RetroUi.drawBox(g, x, y, w, h, false);
            if (owner) g.outline(x, y, w, h, RetroUi.ACCENT);

            int bx = x + w - 6, by = y + 7;
            String id = m.id();
            String who = m.nick() + " (@" + m.tag() + ")";
            // Moderators can kick ordinary members; only the owner can kick moderators. Nobody can
            // kick the owner or themselves.
            boolean canKick = community.isMod() && !self && !owner && (community.isOwner() || !mod);
            if (canKick) {
                String kick = tr("feed.manage.members.kick");
                bx -= RetroUi.buttonWidth(font, kick);
                button(g, kick, bx, by, RetroUi.FG, mouseX, mouseY,
                        () -> confirm("feed.manage.members.kick",
                                Component.translatable("feed.manage.members.kick_confirm", who), true,
                                () -> act(CommunityApi.kick(community.id(), id, false), null)));
                bx -= 4;
            }
            // Only the owner promotes or demotes, switching the role between member and mod.
            if (community.isOwner() && !self && !owner) {
                String label = tr(mod ? "feed.manage.members.demote" : "feed.manage.members.promote");
                bx -= RetroUi.buttonWidth(font, label);
                button(g, label, bx, by, RetroUi.FG, mouseX, mouseY,
                        () -> act(CommunityApi.setRole(community.id(), id, mod ? "member" : "mod"), null));
                bx -= 4;
            }

            String key = FeedApiClient.avatarKey(m.id(), m.avatar());
            RetroUi.drawAvatar(g, font, key, m.nick(), x + 5, y + 5, 16);

            int nx = x + 26;
            // Name and tag must end 6 px before the leftmost button.
            int limit = bx - 6;
            // Hover covers the avatar and the nick's width, but stops at the buttons.
            boolean hoverName = mouseX >= x && mouseX < nx + font.width(m.nick()) && mouseY >= y && mouseY < y + h
                    && mouseX < limit;
            // At least 10 px is given to the nick even when buttons leave almost no room.
            String nick = FeedUtil.clip(font, m.nick(), Math.max(10, limit - nx));
            g.text(font, nick, nx, y + 4, self ? RetroUi.ACCENT : hoverName ? RetroUi.STRONG : RetroUi.FG, false);
            int tagX = nx + font.width(nick) + 4;
            // The tag is drawn only when at least 20 px remain for it.
            if (tagX < limit - 20) g.text(font, FeedUtil.clip(font, "@" + m.tag(), limit - tagX),
                    tagX, y + 4, RetroUi.GRAY, false);
            // Клик по аватару и нику открывает игрока.
            hit(x, y, Math.max(26, nx + font.width(nick) - x), h, () -> openPlayer(id));

            // A null role is shown as member.
            String role = tr("feed.manage.role_line." + (m.role() == null ? "member" : m.role()));
            int roleColor = owner ? RetroUi.ACCENT : mod ? RetroUi.CYAN : RetroUi.GRAY;
            g.text(font, role, nx, y + 15, roleColor, false);
            // Чем вступил и с какой даты; у владельца — пометка о создании.
            String via = m.via() != null && !m.via().isEmpty()
                    ? tr("feed.manage.requests.via", via(m.via())) : "";
            String since = m.joinedAt() > 0
                    ? tr("feed.manage.members.since", DAY.format(Instant.ofEpochMilli(m.joinedAt()))) : "";
            // The owner's line always shows the created note; for others the join source and date
            // are joined with a dot, and whichever is empty is left out.
            String tail = owner ? tr("feed.manage.members.created")
                    : via.isEmpty() ? since : since.isEmpty() ? via : via + " · " + since;
            if (!tail.isEmpty()) {
                int rx = nx + font.width(role);
                g.text(font, FeedUtil.clip(font, " · " + tail, Math.max(0, limit - rx)),
                        rx, y + 15, owner ? RetroUi.ACCENT : RetroUi.GRAY, false);
            }
            y += h + GAP;
        }
        return y;
    }

    // --- заявки ---------------------------------------------------------------------------------

    private int renderRequests(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
        if (requests == null) return loadingLine(g, x, y);
        if (requests.isEmpty()) return emptyLine(g, x, y, w, "feed.manage.requests.empty");

        for (CommunityApi.JoinRequest r : requests) {
            // Request cards are 40 px high: name line, join source line, then the accept and deny
            // buttons at y + 24.
            int h = 40;
            RetroUi.drawBox(g, x, y, w, h, false);
            g.outline(x, y, w, h, RetroUi.ACCENT);

            RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(r.id(), r.avatar()), r.nick(), x + 5, y + 5, 16);
            int nx = x + 26;
            String nick = FeedUtil.clip(font, r.nick(), w - 40);
            g.text(font, nick, nx, y + 4, RetroUi.FG, false);
            String tail = "@" + r.tag() + (r.createdAt() > 0
                    ? " · " + FeedTime.ago(Instant.ofEpochMilli(r.createdAt()).toString()) : "");
            int tagX = nx + font.width(nick) + 4;
            g.text(font, FeedUtil.clip(font, tail, x + w - 6 - tagX), tagX, y + 4, RetroUi.GRAY, false);
            String id = r.id();
            // This region is only 14 px high so it ends above the buttons; mouseClicked runs the
            // first matching region, and a taller one would take their clicks.
            hit(x, y, Math.max(26, nx + font.width(nick) - x), 14, () -> openPlayer(id));
            String via = r.via() != null && !r.via().isEmpty() ? tr("feed.manage.requests.via", via(r.via())) : "";
            g.text(font, FeedUtil.clip(font, via, w - 32), nx, y + 14, RetroUi.GRAY, false);

            String accept = tr("feed.manage.requests.accept");
            // Deny is placed 4 px after accept, using the width button returns.
            int aw = button(g, accept, nx, y + 24, AccountUi.GREEN, mouseX, mouseY,
                    () -> act(CommunityApi.decide(community.id(), id, true),
                            Component.translatable("feed.notifs.accepted_done")));
            button(g, tr("feed.manage.requests.deny"), nx + aw + 4, y + 24, RetroUi.FG, mouseX, mouseY,
                    () -> act(CommunityApi.decide(community.id(), id, false),
                            Component.translatable("feed.notifs.declined_done")));
            y += h + GAP;
        }
        return y;
    }

    /**
     * Drawn outside the scissor and without scroll. Owner label positions mirror the field
     * positions set in init.
     */
    private void renderSettings(GuiGraphicsExtractor g, int x, int w, int mouseX, int mouseY) {
        int y = LIST_Y;
        if (community.isOwner()) {
            label(g, "feed.manage.settings.name", x, y); y += ROW;
            label(g, "feed.manage.settings.description", x, y); y += ROW;
            label(g, "feed.manage.settings.about", x, y); y += ABOUT_H + 12;
            label(g, "feed.manage.settings.links", x, y); y += ROW;
            y = discordRow(g, x, y, w, mouseX, mouseY);
            y = nsfwRow(g, x, y, w, mouseX, mouseY) + 4;

            // Save turns active only when a trimmed draft value differs from the community.
            // Passing null as the action draws the button disabled and registers no region.
            boolean changed = draft != null && (!draft[0].trim().equals(community.name())
                    || !draft[1].trim().equals(nz(community.description()))
                    || !draft[2].trim().equals(nz(community.about()))
                    || !draft[3].trim().equals(nz(community.links())));
            String save = tr("feed.manage.settings.save");
            button(g, save, x + LABEL_W, y, changed ? RetroUi.ACCENT : RetroUi.GRAY, mouseX, mouseY,
                    changed ? this::save : null);

            // Удаление — красное, в правом углу.
            String del = tr("feed.manage.settings.delete");
            // Delete sits at the right edge and goes through a confirmation dialog; leaveOrDelete
            // then leaves this screen on success.
            button(g, del, x + w - RetroUi.buttonWidth(font, del), y, RetroUi.ERROR, mouseX, mouseY,
                    () -> confirm("feed.manage.settings.delete",
                            Component.translatable("feed.manage.settings.delete_confirm", community.name()), true,
                            () -> leaveOrDelete(CommunityApi.remove(community.id()))));
        } else {
            // Read-only view: values start in the column after the labels and wrap within the rest
            // of the width.
            int vx = x + LABEL_W, vw = w - LABEL_W;
            label(g, "feed.manage.settings.description", x, y);
            String desc = nz(community.description()).isEmpty()
                    ? tr("feed.manage.settings.no_description") : community.description();
            // Each block takes at least one row and grows to the wrapped text's bottom plus 6 px.
            y = Math.max(y + ROW - 4, AccountUi.drawWrapped(g, font, desc, vx, y + 4, vw, RetroUi.FG) + 6);
            if (!nz(community.about()).isEmpty()) {
                label(g, "feed.manage.settings.about", x, y);
                y = Math.max(y + ROW - 4, AccountUi.drawWrapped(g, font, community.about(), vx, y + 4, vw, RetroUi.FG) + 6);
            }
            if (!nz(community.links()).isEmpty()) {
                label(g, "feed.manage.settings.links", x, y);
                y = Math.max(y + ROW - 4, AccountUi.drawWrapped(g, font, community.links(), vx, y + 4, vw, RetroUi.CYAN) + 6);
            }
            label(g, "feed.manage.settings.role", x, y);
            String role = tr("feed.manage.role_line." + (community.role() == null ? "member" : community.role()));
            g.text(font, role, vx, y + 4, community.isMod() ? RetroUi.CYAN : RetroUi.FG, false);
            y += ROW;
            y = discordRow(g, x, y, w, mouseX, mouseY);
            // For non-owners the age row shows only when the community is already marked.
            if (community.nsfw()) y = nsfwRow(g, x, y, w, mouseX, mouseY);
            y += 4;
            String leave = tr("feed.manage.settings.leave");
            button(g, leave, x, y, RetroUi.ERROR, mouseX, mouseY,
                    () -> confirm("feed.manage.settings.leave",
                            Component.translatable("feed.manage.settings.leave_confirm", community.name()), true,
                            () -> leaveOrDelete(CommunityApi.leave(community.id()))));
        }
    }

    /**
     * Labels sit 4 px lower than the row top so they line up with text in the fields.
     */
    private void label(GuiGraphicsExtractor g, String key, int x, int y) {
        g.text(font, tr(key), x, y + 4, RetroUi.GRAY, false);
    }

    /**
     * Skips the whole row, using no height, when the community has no link; opening it goes
     * through the game's link confirmation screen.
     */
    private int discordRow(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
        String url = community.discordUrl();
        if (url == null) return y;
        label(g, "feed.manage.settings.discord", x, y);
        g.text(font, tr("feed.manage.settings.forum"), x + LABEL_W, y + 4, RetroUi.FG, false);
        String open = tr("feed.manage.settings.open");
        button(g, open, x + w - RetroUi.buttonWidth(font, open), y + 1, RetroUi.FG, mouseX, mouseY,
                () -> ConfirmLinkScreen.confirmLinkNow(this, url));
        return y + ROW;
    }

    // --- возраст --------------------------------------------------------------------------------

    private int nsfwRow(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
        label(g, "feed.nsfw.label", x, y);
        String value = tr(community.nsfw() ? "feed.nsfw.community_on" : "feed.nsfw.community_off");
        int bw = 0;
        // Only the owner of an unmarked community gets the turn-on button; this row offers no way
        // to turn it off.
        if (community.isOwner() && !community.nsfw()) {
            String on = tr("feed.nsfw.turn_on");
            bw = RetroUi.buttonWidth(font, on) + 6;
            button(g, on, x + w - RetroUi.buttonWidth(font, on), y + 1, RetroUi.ERROR, mouseX, mouseY, this::confirmNsfw);
        }
        // The value text is cut to fit between the label column and the button, if one is shown.
        g.text(font, FeedUtil.clip(font, value, w - LABEL_W - bw), x + LABEL_W, y + 4,
                community.nsfw() ? RetroUi.ERROR : RetroUi.FG, false);
        return y + ROW;
    }

    /**
     * Without an account, or when its setting is off, the dialog asks to confirm the age setting
     * too, and the account setting is switched on first.
     */
    private void confirmNsfw() {
        AccountApi.Account acc = AccountManager.INSTANCE.account();
        boolean needAge = acc == null || !acc.showNsfw();
        confirm("feed.nsfw.community_title",
                Component.translatable(needAge ? "feed.nsfw.community_confirm_age" : "feed.nsfw.community_confirm"), true,
                () -> {
                    busy = true; status = null;
                    // Если в аккаунте NSFW ещё не включён, сначала включаем его там.
                    CompletableFuture<?> age = needAge
                            ? AccountManager.INSTANCE.api().setShowNsfw(true)
                            .thenAccept(a -> minecraft.execute(() -> AccountManager.INSTANCE.updateAccount(a)))
                            : CompletableFuture.completedFuture(null);
                    age.thenCompose(v -> CommunityApi.setNsfw(community.id(), true))
                            .whenComplete((c, ex) -> minecraft.execute(() -> {
                                busy = false;
                                if (ex != null) { setStatus(CommunityApi.describe(ex), RetroUi.ERROR); return; }
                                community = c;
                                setStatus(Component.translatable("feed.nsfw.community_saved"), AccountUi.GREEN);
                                home().loadCommunities();
                            }));
                });
    }

    /**
     * Sends trimmed values; after success the returned community replaces the old one, so the
     * change check sees the stored values.
     */
    private void save() {
        busy = true; status = null;
        CommunityApi.update(community.id(), draft[0].trim(), draft[1].trim(), draft[2].trim(), draft[3].trim())
                .whenComplete((c, ex) -> minecraft.execute(() -> {
                    busy = false;
                    if (ex != null) { setStatus(CommunityApi.describe(ex), RetroUi.ERROR); return; }
                    community = c;
                    setStatus(Component.translatable("feed.manage.settings.saved"), AccountUi.GREEN);
                    home().loadCommunities();
                }));
    }

    /**
     * Used for both leaving and deleting. On success the list of the user's communities is fetched
     * again, and the home list reloads and the global feed opens even if that fetch fails.
     */
    private void leaveOrDelete(CompletableFuture<Void> f) {
        busy = true;
        f.whenComplete((r, ex) -> minecraft.execute(() -> {
            busy = false;
            if (ex != null) { setStatus(CommunityApi.describe(ex), RetroUi.ERROR); return; }
            CommunityApi.mine().whenComplete((m, e2) -> minecraft.execute(() -> {
                home().loadCommunities();
                openFeed("global");
            }));
        }));
    }

    /**
     * Sources made only of capital letters, digits and hyphens are shown as they are, others in
     * quotes: AB-12 stays AB-12, friends becomes «friends».
     */
    private static String via(String v) {
        return v.matches("[A-Z0-9-]+") ? v : "«" + v + "»";
    }

    // --- прочее ---------------------------------------------------------------------------------

    private int loadingLine(GuiGraphicsExtractor g, int x, int y) {
        // The underscore blinks with RetroUi.blinkFast; the loading line takes 18 px.
        g.text(font, tr("feed.screen.loading") + (RetroUi.blinkFast() ? "_" : ""), x + 6, y + 6, RetroUi.GRAY, false);
        return y + 18;
    }

    /**
     * Returns the bottom of the wrapped message, which ends the list.
     */
    private int emptyLine(GuiGraphicsExtractor g, int x, int y, int w, String key) {
        return AccountUi.drawWrapped(g, font, tr(key), x + 6, y + 6, w - 12, RetroUi.GRAY);
    }

    /**
     * A button is active only with an action and while not busy; only then is its region recorded.
     * Returns the width so callers can place the next item.
     */
    private int button(GuiGraphicsExtractor g, String label, int x, int y, int color, int mouseX, int mouseY, Runnable action) {
        int w = RetroUi.buttonWidth(font, label);
        boolean on = action != null && !busy;
        boolean hover = on && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + BTN_H;
        RetroUi.drawButton(g, font, label, x, y, w, BTN_H, hover, on, color);
        if (on) hit(x, y, w, BTN_H, action);
        return w;
    }

    /**
     * Unlike button, a chip registers its region even when selected; switchTab ignores the current
     * tab.
     */
    private int chip(GuiGraphicsExtractor g, String label, int x, int y, int color, boolean on,
                     int mouseX, int mouseY, Runnable action) {
        int w = RetroUi.chipWidth(font, label);
        boolean hover = !on && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + RetroUi.CHIP_H;
        RetroUi.drawChip(g, font, label, x, y, hover ? RetroUi.FG : color, on);
        hit(x, y, w, RetroUi.CHIP_H, action);
        return w;
    }

    /**
     * Stores the current clip band with the region so clicks are checked against the list area as
     * it was when this region was drawn.
     */
    private void hit(int x, int y, int w, int h, Runnable action) {
        btns.add(new Btn(x, y, w, h, clipTop, clipBottom, action));
    }

    private record Btn(int x, int y, int w, int h, int top, int bottom, Runnable action) {}

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y();
        int button = event.button();
        // Widgets get the click first; regions react only to the left button and not while busy.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (button != 0 || busy) return false;
        // Iterates over a copy so an action that changes the list cannot break the loop; the first
        // region that contains the point and lies inside its clip band runs.
        for (Btn b : new ArrayList<>(btns)) {
            if (mouseX >= b.x() && mouseX < b.x() + b.w() && mouseY >= b.y() && mouseY < b.y() + b.h()
                    && mouseY >= b.top() && mouseY < b.bottom()) {
                b.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (super.mouseScrolled(mouseX, mouseY, dx, dy)) return true;
        // Viewport height matches the list area in extractRenderState: bottom margin 16 or 4,
        // minus LIST_Y.
        int viewport = height - (status != null ? 16 : 4) - LIST_Y;
        // Keeps scroll between 0 and contentHeight minus the viewport, and never below 0 when the
        // content fits. Each wheel step moves 18 px, and a positive dy scrolls up. For example,
        // with height 240 and no status line the viewport is 194, so contentHeight 300 allows at
        // most 106.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewport), scroll - (int) (dy * SCROLL_STEP)));
        return true;
    }
}
