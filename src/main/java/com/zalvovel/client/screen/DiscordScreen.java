/*
 * Runs a Discord sign-in or account-link flow. init lays out the intro, the status line and the
 * buttons, and starts the flow once through begin. begin asks the account API to start a flow and
 * opens its URL in the browser. tick then polls that flow every two seconds until a final status
 * or a non-network error arrives. The flags flow, starting, polling and finished are shared by
 * these callbacks, and finished is the stop flag that Cancel, failures and final results all set.
 * On success, done signs in or updates the linked account and moves to next, sometimes through a
 * tag-claim confirmation.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.ApiError;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Discord account linking / sign-in.
 *
 * <p>Opens the flow URL in the player's browser and polls until the outcome
 * is known. The URL can also be copied to the clipboard.
 */
public class DiscordScreen extends AccountPanelScreen {

    /**
     * Minimum gap between polls, measured from lastPoll: with a poll started at t=0, the next one
     * can start only once t reaches 2000 ms and the earlier reply has come back.
     */
    private static final long POLL_MS = 2000L;

    /**
     * back is where Cancel returns to; next is shown after a successful result, and gets a notice
     * when it is a ProfileScreen.
     */
    private final Screen back, next;
    /** true: sign in with Discord; false: link Discord to the current account. */
    private final boolean login;

    /**
     * The flow returned by discordStart; null before the start reply arrives and after begin
     * resets it for a retry.
     */
    private AccountApi.DiscordFlow flow;
    /**
     * True while the start request is outstanding; it disables the reopen button and keeps init
     * from starting a second flow.
     */
    private boolean starting;
    /**
     * Keeps at most one poll request outstanding at a time.
     */
    private boolean polling;
    /**
     * Set by Cancel, a start failure, a final poll result or a non-network poll error; it stops
     * polling and turns the reopen button into retry.
     */
    private boolean finished;
    /**
     * Start time of the last poll, or the time the flow began, so the first poll waits a full
     * POLL_MS after the browser opens.
     */
    private long lastPoll;

    private String intro;
    private int introY, statusY;
    private RetroButton reopen, copy;

    public DiscordScreen(Screen back, Screen next, boolean login) {
        super(Component.translatable(login
                ? "feed.account.discord.login_title" : "feed.account.discord.link_title"));
        this.back = back;
        this.next = next;
        this.login = login;
    }

    @Override
    protected void init() {
        int w = panelWidth() - PAD * 2;
        intro = Component.translatable(login
                ? "feed.account.discord.login_intro" : "feed.account.discord.link_intro").getString();
        int introH = AccountUi.wrappedHeight(font, intro, w);
        // The reserved height adds the intro, a 6 px gap, the 10 px status line, a 6 px gap, the
        // 18 px button row, another 6 px gap and the 18 px cancel row.
        int y = layoutPanel(introH + 6 + 10 + 6 + 18 + 6 + 18);

        introY = y;
        y += introH + 6;

        statusY = y;
        y += 16;
        int bw = buttonsRowWidth(2, 8);
        reopen = addRenderableWidget(new RetroButton(innerX(), y, bw, BTN_H, reopenLabel(),
                b -> {
                    // While a flow is live this reopens its URL; before a flow exists or after it
                    // finished it starts a fresh one.
                    if (flow != null && !finished) openBrowser(); else begin();
                }));
        copy = addRenderableWidget(new RetroButton(innerX() + bw + 8, y, bw, BTN_H,
                Component.translatable("feed.account.discord.copy"),
                b -> {
                    if (flow != null) {
                        minecraft.keyboardHandler.setClipboard(flow.url());
                        b.setMessage(Component.translatable("feed.account.recovery.copied"));
                    }
                }));
        y += 24;
        addRenderableWidget(new RetroButton(innerX(), y, innerW(), BTN_H,
                Component.translatable("feed.account.cancel"), b -> onClose()));

        // init also runs again when widgets are rebuilt, so this guard starts a flow only the
        // first time and never while one is running or already ended.
        if (flow == null && !starting && !finished) begin();
        updateButtons();
    }

    private Component reopenLabel() {
        return Component.translatable(flow != null && !finished
                ? "feed.account.discord.reopen" : "feed.account.discord.retry");
    }

    private void updateButtons() {
        // Guards calls made before init has created the buttons.
        if (reopen != null) {
            reopen.setMessage(reopenLabel());
            reopen.active = !starting;
            copy.active = flow != null && !finished;
        }
    }

    private void begin() {
        starting = true;
        // Clearing finished is what lets a retry poll again.
        finished = false;
        flow = null;
        setStatus(Component.translatable("feed.account.discord.opening"), RetroUi.GRAY);
        updateButtons();
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().discordStart(login),
                f -> {
                    starting = false;
                    // Left with Cancel while the request ran: no browser.
                    if (finished) return;
                    flow = f;
                    // Set here so the first poll waits POLL_MS after the browser opens.
                    lastPoll = System.currentTimeMillis();
                    setStatus(Component.translatable("feed.account.discord.waiting"), RetroUi.GRAY);
                    openBrowser();
                    updateButtons();
                },
                e -> {
                    starting = false;
                    finished = true;
                    setStatus(AccountUi.describe(e), RetroUi.ERROR);
                    updateButtons();
                });
    }

    private void openBrowser() {
        if (flow != null) Util.getPlatform().openUri(flow.url());
    }

    @Override
    public void tick() {
        super.tick();
        // Polls only with a live flow and no request already outstanding.
        if (flow == null || finished || polling) return;
        if (System.currentTimeMillis() - lastPoll < POLL_MS) return;
        polling = true;
        lastPoll = System.currentTimeMillis();
        // Captured so that a reply for a flow replaced by a retry is dropped at the check below.
        AccountApi.DiscordFlow current = flow;
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().discordPoll(current),
                r -> {
                    polling = false;
                    if (current != flow || finished) return;
                    // Pending leaves everything as is, so the next poll follows POLL_MS later.
                    if ("pending".equals(r.status())) return;
                    finished = true;
                    if ("done".equals(r.status())) {
                        done(r);
                    } else {
                        // Any status other than pending or done counts as a failure; it is wrapped
                        // in an ApiError with status 400 so AccountUi.describe formats its code
                        // and message.
                        setStatus(AccountUi.describe(new ApiError(400, r.code(),
                                r.error(), null)), RetroUi.ERROR);
                    }
                    updateButtons();
                },
                e -> {
                    polling = false;
                    // network blips keep polling
                    if (!e.isNetwork()) {
                        finished = true;
                        setStatus(AccountUi.describe(e), RetroUi.ERROR);
                        updateButtons();
                    }
                });
    }

    private void done(AccountApi.DiscordPoll r) {
        if (login) {
            // For sign-in, the polled account and key become the new session.
            AccountManager.INSTANCE.signIn(new AccountApi.Session(r.account(), r.key(), null));
            // Straight on to where the player meant to be.
            minecraft.setScreen(next);
            return;
        }
        AccountManager.INSTANCE.updateAccount(r.account());
        AccountApi.Account a = r.account();
        // When the linked account can claim a tag, a confirmation offers it; its yes action moves
        // to next first and then calls setTag, whose result becomes a notice on next when it is a
        // ProfileScreen.
        if (a.claimableTag() != null) {
            // The account can claim a tag: offer it in one click.
            minecraft.setScreen(new RetroConfirmScreen(next,
                    Component.translatable("feed.account.discord.claim_title"),
                    Component.translatable("feed.account.discord.claim_confirm",
                            "@" + a.claimableTag()),
                    Component.translatable("feed.account.discord.claim_yes"), false, () -> {
                minecraft.setScreen(next);
                AccountManager.thenOnMain(AccountManager.INSTANCE.api().setTag(a.claimableTag()),
                        updated -> {
                            AccountManager.INSTANCE.updateAccount(updated);
                            if (next instanceof ProfileScreen ps) ps.notice(Component.translatable(
                                    "feed.account.profile.tag_saved", "@" + updated.tag()),
                                    AccountUi.GREEN);
                        },
                        e -> {
                            if (next instanceof ProfileScreen ps) ps.notice(
                                    AccountUi.describe(e), RetroUi.ERROR);
                        });
            }));
            return;
        }
        // Without a tag to claim, the notice text depends on whether the tag is protected.
        if (next instanceof ProfileScreen ps) ps.notice(Component.translatable(a.tagProtected()
                ? "feed.account.discord.linked_protected"
                : "feed.account.discord.linked"), AccountUi.GREEN);
        minecraft.setScreen(next);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        AccountUi.drawWrapped(g, font, intro, innerX(), introY, innerW(), RetroUi.FG);
        // Status doubles as a "still working" cursor while waiting.
        String s = status.getString();
        if (!finished && flow != null && RetroUi.blink()) s += "_";
        // plainSubstrByWidth cuts the status to the panel's inner width.
        g.text(font, font.plainSubstrByWidth(s, innerW()), innerX(), statusY,
                statusColor, false);
    }

    @Override
    public void onClose() {
        // Set before leaving so a start reply still in flight opens no browser and later poll
        // replies are ignored.
        finished = true;
        minecraft.setScreen(back);
    }
}
