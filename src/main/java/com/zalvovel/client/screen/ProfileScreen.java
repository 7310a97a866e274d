/*
 * Builds the account settings page and runs its actions against the account API. Each init lays
 * out rows of fields and side buttons and records their tops for rendering. It restores typed text
 * from string fields that outlive widget rebuilds, and starts a single account refresh and
 * lost-tag acknowledgment per screen instance. Each action sets the shared busy flag and sends a
 * request; on the main thread the reply updates the account, sets the status line and usually
 * rebuilds the widgets. tick re-evaluates which buttons are enabled, and whenever the account is
 * missing the page gives way to the welcome screen.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.FeedApiClient;
import com.zalvovel.client.FeedUtil;
import com.zalvovel.client.HiddenPlayers;
import com.zalvovel.client.account.AccountApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.ApiError;
import com.zalvovel.client.account.TagRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** The account page: nickname, tag, avatar, Discord, recovery code, logout. */
public class ProfileScreen extends ShellScreen {

    private static final int BTN_H = 16;
    private static final int LABEL_W = 56;   // column of labels / hints
    private static final int GAP = 6;
    /**
     * CARD_Y is also where the first row starts when the card is hidden, so the rows then begin
     * right under the title line.
     */
    private static final int CARD_Y = 22;
    private static final int CARD_H = 34;

    /**
     * A new checker is made on every init, seeded with the account's current tag. tick drives it,
     * and its state decides whether the tag can be changed and which tag hint is drawn.
     */
    private TagChecker tagCheck;

    // Текст полей живёт здесь, а не в EditBox: при rebuild'ах виджеты
    // пересоздаются, и init() восстанавливает значения из этих полей.
    private String nickValue;
    private String tagValue;

    /**
     * These widgets are replaced on every rebuild; code that runs later reads the string fields
     * above instead of relying on these instances.
     */
    private EditBox nick, tag;
    private RetroButton saveNick, changeTag, discordButton, avatarButton;
    private final List<RetroButton> accountButtons = new ArrayList<>();
    private final List<EditBox> fields = new ArrayList<>();
    /**
     * lostTagHandled and refreshed are never reset, so the notice and the refresh request happen
     * once per screen instance even though init runs again on each rebuild. busy blocks
     * overlapping requests and greys out the buttons.
     */
    private boolean lostTagHandled, refreshed, busy, cardShown;
    private Component status = Component.empty();
    private int statusColor = RetroUi.ERROR;
    /**
     * init records each row's top here so that rendering draws labels and hints level with the
     * widgets built for that row.
     */
    private int nickY, tagY, avatarY, discordY, hiddenY, nsfwY, accountY, statusY;
    private RetroButton hiddenButton;
    private RetroButton nsfwButton;

    public ProfileScreen(FeedScreen home) {
        super(Component.translatable("feed.account.profile.title"), home);
    }

    @Override protected String navId() { return "profile"; }

    private AccountApi.Account acc() { return AccountManager.INSTANCE.account(); }

    /**
     * A null account or a missing canChangeTagAt means no cooldown; otherwise the cooldown lasts
     * until that epoch-millisecond time passes.
     */
    private boolean onCooldown() {
        var a = acc();
        return a != null && a.canChangeTagAt() != null && a.canChangeTagAt() > System.currentTimeMillis();
    }

    // --- tiny helpers ---------------------------------------------------------------------------

    private void setStatus(Component text, int color) { status = text == null ? Component.empty() : text; statusColor = color; }

    // Enter и Enter на цифровой клавиатуре
    private boolean isEnter(int keyCode) { return keyCode == 257 || keyCode == 335; }

    /**
     * Starts from a 56 px minimum and widens to the widest of these labels plus 12 px padding. A
     * label measuring 70 px gives 82. init and rendering both call it, so the hint widths match
     * the layout.
     */
    private int sideButtonW() {
        // Ширина колонки кнопок считается от самой длинной надписи.
        int w = 56;
        for (String k : new String[]{"feed.account.profile.save", "feed.account.profile.change", "feed.account.discord.link",
                "feed.account.discord.unlink", "feed.account.avatar.change"}) w = Math.max(w, font.width(tr(k)) + 12);
        return w;
    }

    /**
     * A width of zero or less sizes the button to its label plus 12 px. The widget is registered
     * with the screen, so a rebuild removes it.
     */
    private RetroButton button(int x, int y, int w, String key, Button.OnPress press) {
        Component label = Component.translatable(key);
        return addRenderableWidget(new RetroButton(x, y, w <= 0 ? font.width(label) + 12 : w, BTN_H, label, press));
    }

    // --- init / layout --------------------------------------------------------------------------

    @Override
    protected void init() {
        var a = acc();
        // With no account the switch to the welcome screen is queued rather than done inside init.
        // It is skipped if another screen has been opened by the time it runs.
        if (a == null) { minecraft.execute(() -> { if (minecraft.screen == this) minecraft.setScreen(new WelcomeScreen(home())); }); return; }
        // The text is seeded from the account only the first time. Later rebuilds keep what the
        // user typed unless an action has set these fields itself.
        if (nickValue == null) { nickValue = a.nick(); tagValue = a.tag(); }
        // Rebuilds drop the old widgets, but these lists would still hold them and draw their
        // frames, so they are emptied first.
        fields.clear(); accountButtons.clear();
        // A new checker per init means that after a tag change the new tag is the one treated as
        // the account's own.
        this.tagCheck = new TagChecker(a.tag());

        int x = contentLeft(), w = contentWidth();
        // Layout example with w = 300 and bw = 80: fields start at x + 56 and are 300 - 56 - 80 -
        // 6 = 158 wide. Buttons sit at x + 220. The first row is at 22 + 34 + 10 = 66.
        // The page runs from the card down to a two-line status line. A shorter screen (240 high at
        // the default window) leaves the identity card out, and the rows start in its place.
        cardShown = height >= CARD_Y + CARD_H + 10 + 2 * 30 + 4 * 24 + 36 + 18;
        // The first row sits 10 px below the card when it is shown, otherwise at CARD_Y.
        int bw = sideButtonW(), fx = x + LABEL_W, fw = w - LABEL_W - bw - GAP, bx = x + w - bw, y = cardShown ? CARD_Y + CARD_H + 10 : CARD_Y;

        // кнопка "к моему аккаунту" в строке заголовка
        Component back = Component.translatable("feed.account.profile.back");
        int backW = font.width(back) + 12;
        // Right-aligned in the title strip at y 5, the button is 13 px high to fit that strip
        // rather than the normal 16 px rows.
        addRenderableWidget(new RetroButton(x + w - backW, 5, backW, 13, back, b -> openPlayer(ownId())));

        nickY = y;
        nick = AccountUi.field(font, fx, y, fw, 32, Component.translatable("feed.account.nick.hint"));
        fields.add(addRenderableWidget(nick));
        // The value is set before the responder is attached, so restoring it does not write back
        // into nickValue.
        nick.setValue(nickValue);
        nick.setResponder(v -> nickValue = v);
        saveNick = button(bx, y, bw, "feed.account.profile.save", b -> saveNick());
        y += 30;

        tagY = y;
        tag = AccountUi.tagField(font, fx, y, fw, Component.translatable("feed.account.tag.hint"));
        fields.add(addRenderableWidget(tag));
        tag.setResponder(v -> { tagValue = v; tagCheck.onChanged(v); });
        // For the tag the responder is attached first, so restoring the value also updates
        // tagValue and the checker.
        tag.setValue(tagValue);
        // The fresh checker is fed the restored value directly, so it has that value whether or
        // not setValue fired the responder.
        tagCheck.onChanged(tagValue);
        // During a cooldown the field stays editable only if there is a claimable tag, because
        // claiming that tag is allowed even on cooldown.
        tag.setEditable(!onCooldown() || a.claimableTag() != null); // cooldown с освобождаемым тегом = claim
        changeTag = button(bx, y, bw, "feed.account.profile.change", b -> confirmTag());
        y += 30;

        avatarY = y;
        avatarButton = button(bx, y, bw, "feed.account.avatar.change", b -> cycleAvatar());
        y += 24;

        discordY = y;
        discordButton = button(bx, y, bw, a.discordLinked() ? "feed.account.discord.unlink" : "feed.account.discord.link",
                b -> discordAction());
        y += 24;

        // список скрытых игроков
        hiddenY = y;
        hiddenButton = button(bx, y, bw, "feed.hide.list",
                b -> minecraft.setScreen(new HiddenPlayersScreen(home()).from(this)));
        y += 24;

        nsfwY = y;
        nsfwButton = button(bx, y, bw, a.showNsfw() ? "feed.nsfw.turn_off" : "feed.nsfw.turn_on", b -> toggleNsfw());
        y += 24;

        accountY = y;
        int ax = fx;
        // The three account buttons sit 12 px below the row's label. They are sized to their
        // labels and placed left to right from the field column, with 4 px gaps.
        RetroButton code = button(ax, y + 12, 0, "feed.account.profile.new_code", b -> confirmNewCode());
        ax += code.getWidth() + 4;
        RetroButton login = button(ax, y + 12, 0, "feed.account.profile.code_login",
                b -> minecraft.setScreen(new RecoverScreen(this, home())));
        ax += login.getWidth() + 4;
        RetroButton logout = button(ax, y + 12, 0, "feed.account.profile.logout", b -> confirmLogout());
        logout.color(RetroUi.ERROR);
        accountButtons.add(code);
        accountButtons.add(login);
        accountButtons.add(logout);
        // The account row uses 36 px, the label line plus the button row, and the status text
        // starts right after it.
        y += 36;
        statusY = y;
        // Enabled states are set now rather than at the next tick, so the buttons never show stale
        // states for one frame.
        updateButtons();

        // The notice is shown once per screen. The acknowledgment's reply replaces the stored
        // account, and a failed acknowledgment is ignored.
        if (a.lostTag() != null && !lostTagHandled) {
            lostTagHandled = true;
            setStatus(Component.translatable("feed.account.lost_tag.notice", "@" + a.lostTag()), RetroUi.ACCENT);
            AccountManager.thenOnMain(AccountManager.INSTANCE.api().ackLostTag(),
                    AccountManager.INSTANCE::updateAccount, err -> {});
        }
        // A successful refresh rebuilds the widgets only if this screen is still shown. On failure
        // the page leaves for the welcome screen only when the account has meanwhile been cleared.
        if (!refreshed) {
            refreshed = true;
            AccountManager.thenOnMain(AccountManager.INSTANCE.api().me(), fresh -> {
                AccountManager.INSTANCE.updateAccount(fresh);
                if (minecraft.screen == this) rebuildWidgets();
            }, err -> { if (minecraft.screen == this && AccountManager.INSTANCE.account() == null)
                minecraft.setScreen(new WelcomeScreen(home())); });
        }
    }

    /**
     * saveNick is null until init has built the widgets, for example when init returned early
     * without an account. All the buttons are assigned together, so this one check covers them
     * all.
     */
    private void updateButtons() {
        if (saveNick == null) return;
        var a = acc();
        String clean = TagRules.cleanNick(nickValue);
        // Saving is allowed only when the cleaned nick is valid and differs from the account's
        // current nick.
        saveNick.active = !busy && a != null && TagRules.validNick(clean) && !clean.equals(a.nick());
        // The OWN state disables the change. During a cooldown only the claimable tag may be
        // submitted.
        changeTag.active = !busy && tagCheck.state() != TagChecker.State.OWN && tagCheck.submittable()
                && (!onCooldown() || isClaimValue());
        discordButton.active = !busy;
        avatarButton.active = !busy;
        hiddenButton.active = !busy && HiddenPlayers.count() > 0;  // пустой список гасим
        nsfwButton.active = !busy;
        for (RetroButton b : accountButtons) b.active = !busy;
    }

    /** Текущий выбор аватарки; всё, кроме "discord" и "none", считается "skin". */
    private static String avatarChoice(AccountApi.Account a) {
        // A null choice goes through both equals calls on the literals without error and ends up
        // as skin.
        String c = a.avatarChoice();
        return "discord".equals(c) || "none".equals(c) ? c : "skin";
    }

    private void cycleAvatar() {
        var a = acc();
        if (busy || a == null) return;
        // skin → discord (если есть аватарка Discord, иначе none) → none → skin
        String next = switch (avatarChoice(a)) {
            case "skin" -> a.hasDiscordAvatar() ? "discord" : "none";
            case "discord" -> "none";
            default -> "skin";
        };
        // busy is cleared on success below, or in fail on error.
        busy = true;
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().setAvatar(next), updated -> {
            busy = false;
            AccountManager.INSTANCE.updateAccount(updated);
            setStatus(Component.translatable("feed.account.avatar.saved"), AccountUi.GREEN);
            rebuildWidgets();
        }, this::fail);
    }

    private void toggleNsfw() {
        var a = acc();
        if (busy || a == null) return;

        // Turning the setting off is saved at once. Turning it on first needs a confirmation,
        // whose accept action returns to this screen and then saves.
        if (a.showNsfw()) { saveNsfw(false); return; }

        minecraft.setScreen(new RetroConfirmScreen(this,
                Component.translatable("feed.nsfw.confirm_title"),
                Component.translatable("feed.nsfw.confirm"),
                Component.translatable("feed.nsfw.confirm_yes"), true, () -> {
            // Returning to this screen runs init again before saveNsfw sets busy, and the rebuilt
            // widgets pick that up at the next tick.
            minecraft.setScreen(this);
            saveNsfw(true);
        }));
    }

    private void saveNsfw(boolean on) {
        busy = true;
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().setShowNsfw(on), updated -> {
            busy = false;
            AccountManager.INSTANCE.updateAccount(updated);
            setStatus(Component.translatable(on ? "feed.nsfw.saved_on" : "feed.nsfw.saved_off"), AccountUi.GREEN);
            rebuildWidgets();
        }, this::fail);
    }

    /** Совпадает ли введённый тег с тем, который можно забрать. */
    private boolean isClaimValue() {
        var a = acc();
        // The checker's value is compared, not the raw field text, so the check sees the tag the
        // same way confirmTag submits it.
        return a != null && a.claimableTag() != null && a.claimableTag().equals(tagCheck.value());
    }

    /**
     * Lets code outside this class put a message in the status line.
     */
    public void notice(Component text, int color) { setStatus(text, color); }

    private void discordAction() {
        var a = acc();
        if (busy || a == null) return;
        // When not linked the linking screen opens with this screen as both of its screen
        // arguments. When linked, unlinking asks for confirmation first.
        if (!a.discordLinked()) {
            minecraft.setScreen(new DiscordScreen(this, this, false));
            return;
        }
        minecraft.setScreen(new RetroConfirmScreen(this,
                Component.translatable("feed.account.discord.unlink_title"),
                Component.translatable("feed.account.discord.unlink_confirm"),
                Component.translatable("feed.account.discord.unlink"), true, () -> {
            minecraft.setScreen(this);
            busy = true;
            AccountManager.thenOnMain(AccountManager.INSTANCE.api().discordUnlink(), updated -> {
                busy = false;
                AccountManager.INSTANCE.updateAccount(updated);
                setStatus(Component.translatable("feed.account.discord.unlinked"), AccountUi.GREEN);
                rebuildWidgets();
            }, this::fail);
        }));
    }

    // --- actions --------------------------------------------------------------------------------

    private void saveNick() {
        // The button additionally requires the nick to differ from the current one. Enter reaches
        // this method directly, so here only busy and validity are checked.
        String clean = TagRules.cleanNick(nickValue);
        if (busy || !TagRules.validNick(clean)) return;
        busy = true;
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().setNick(clean), a -> {
            // The nick returned by the server is stored and put into the field without a rebuild,
            // because only the nick text changes.
            busy = false; AccountManager.INSTANCE.updateAccount(a); nickValue = a.nick();
            if (nick != null) nick.setValue(nickValue);
            setStatus(Component.translatable("feed.account.profile.nick_saved"), AccountUi.GREEN);
        }, this::fail);
    }

    private void confirmTag() {
        var a = acc();
        // A value counts as a claim if the checker says so or it equals the claimable tag. During
        // a cooldown only a claim gets past the guard.
        boolean claim = tagCheck.isClaim() || isClaimValue();
        if (busy || a == null || !tagCheck.submittable() || (onCooldown() && !claim)) return;
        // The tag is captured before the dialog opens, and the value captured here is the one
        // sent.
        String newTag = tagCheck.value();
        minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.account.profile.tag_confirm_title"),
                claim ? Component.translatable("feed.account.discord.claim_confirm", "@" + newTag)
                      : Component.translatable("feed.account.profile.tag_confirm", "@" + a.tag(), "@" + newTag),
                Component.translatable("feed.account.profile.change"), false, () -> {
            minecraft.setScreen(this);
            busy = true;
            AccountManager.thenOnMain(AccountManager.INSTANCE.api().setTag(newTag), updated -> {
                busy = false; AccountManager.INSTANCE.updateAccount(updated);
                // tagValue takes the server's tag so the rebuild shows it, and the new checker
                // treats it as the account's own.
                tagValue = updated.tag();
                setStatus(Component.translatable("feed.account.profile.tag_saved", "@" + updated.tag()), AccountUi.GREEN);
                rebuildWidgets();
            }, err -> { if ("tag_taken".equals(err.code)) tagCheck.markTaken(); fail(err); });
        }));
    }

    private void confirmNewCode() {
        if (busy) return;
        minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.account.profile.new_code_title"),
                Component.translatable("feed.account.profile.new_code_confirm"), Component.translatable("feed.account.profile.new_code"),
                false, () -> {
            minecraft.setScreen(this); busy = true;
            AccountManager.thenOnMain(AccountManager.INSTANCE.api().newRecoveryCode(), code -> {
                // The new code is shown on its own screen, which is given this screen as the
                // screen to return to.
                busy = false; minecraft.setScreen(new RecoveryCodeScreen(this, code, false));
            }, this::fail);
        }));
    }

    private void confirmLogout() {
        var a = acc();
        if (busy || a == null) return;
        minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.account.profile.logout_title"),
                Component.translatable("feed.account.profile.logout_confirm", "@" + a.tag()),
                Component.translatable("feed.account.profile.logout"), true, () -> {
            minecraft.setScreen(this); busy = true;
            // whenComplete runs on both success and failure, so the local sign-out and the switch
            // to the welcome screen happen either way, on the main thread.
            AccountManager.INSTANCE.api().logout().whenComplete((r, err) -> minecraft.execute(() -> {
                busy = false; AccountManager.INSTANCE.signOutLocal();
                minecraft.setScreen(new WelcomeScreen(home()));
            }));
        }));
    }

    /**
     * If the account is gone after the error, the user is sent to the welcome screen; otherwise
     * the error is described in red.
     */
    private void fail(ApiError err) {
        busy = false;
        if (AccountManager.INSTANCE.account() == null) { minecraft.setScreen(new WelcomeScreen(home())); return; }
        setStatus(AccountUi.describe(err), RetroUi.ERROR);
    }

    @Override
    public void tick() {
        super.tick();
        if (tagCheck != null) tagCheck.tick();
        // Button states are refreshed every tick because the checker's state and the cooldown's
        // end change while the page is open.
        updateButtons();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Enter in a focused field runs the same action as that field's button, and each action
        // does its own guard checks.
        if (isEnter(keyCode) && getFocused() == nick) { saveNick(); return true; }
        if (isEnter(keyCode) && getFocused() == tag) { confirmTag(); return true; }
        return super.keyPressed(event);
    }

    // --- rendering ------------------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The field frames are drawn in the background pass so the edit boxes render on top of
        // them; hidden fields are skipped.
        for (EditBox f : fields) if (f.isVisible()) AccountUi.drawField(g, f);
    }

    private void label(GuiGraphicsExtractor g, String key, int y) {
        // Labels are placed 4 px into the label column and 4 px down so they sit level with the 16
        // px rows.
        g.text(font, tr(key), contentLeft() + 4, y + 4, RetroUi.GRAY, false);
    }

    private void hint(GuiGraphicsExtractor g, String text, int y, int color, int maxW) {
        // Hints start at the field column and are clipped to maxW, so long translations do not run
        // under the side buttons.
        g.text(font, FeedUtil.clip(font, text, maxW), contentLeft() + LABEL_W, y, color, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        var a = acc();
        if (a == null) return;
        int x = contentLeft(), w = contentWidth(), bw = sideButtonW(), textW = w - LABEL_W - bw - GAP;

        // The title is clipped 70 px short of the right edge to leave room for the back button.
        drawTitle(g, title.getString(), null, x, TITLE_Y, x + w - 70);

        // Identity card
        if (cardShown) {
            RetroUi.drawBox(g, x, CARD_Y, w, CARD_H, false);
            // The 24 px avatar sits at 6,5 inside the card, so the text column starts at x + 36 (6
            // + 24 + 6).
            RetroUi.drawAvatar(g, font, FeedApiClient.avatarKey(a.id(), null), a.nick(), x + 6, CARD_Y + 5, 24);
            g.outline(x + 6, CARD_Y + 5, 24, 24, RetroUi.GRAY);
            g.text(font, FeedUtil.clip(font, a.nick(), w - 44), x + 36, CARD_Y + 7, RetroUi.FG, false);
            String handle = "@" + a.tag();
            g.text(font, handle, x + 36, CARD_Y + 18, RetroUi.ACCENT, false);
            String since = " · " + Component.translatable("feed.account.profile.since", AccountUi.date(a.createdAt())).getString();
            // The joined date follows the handle on the same line and is clipped to what is left:
            // w - 44 minus the handle's width.
            g.text(font, FeedUtil.clip(font, since, w - 44 - font.width(handle)), x + 36 + font.width(handle), CARD_Y + 18,
                    RetroUi.GRAY, false);
        }

        // Nick
        label(g, "feed.account.nick.label", nickY);
        hint(g, tr("feed.account.nick.rules"), nickY + 18, RetroUi.GRAY, w - LABEL_W);

        // Tag
        label(g, "feed.account.tag.label", tagY);
        // Hint order: on cooldown with a claimable tag not yet typed, the claim hint; on cooldown
        // with nothing to claim, the date it ends; on the account's own tag, the short rules;
        // otherwise the checker's message in its colour.
        if (onCooldown() && a.claimableTag() != null && !isClaimValue())
            hint(g, tr("feed.account.tag.cooldown_claim", "@" + a.claimableTag()), tagY + 18, RetroUi.GRAY, w - LABEL_W);
        else if (onCooldown() && a.claimableTag() == null)
            hint(g, tr("feed.account.tag.cooldown", AccountUi.date(a.canChangeTagAt())), tagY + 18, RetroUi.GRAY, w - LABEL_W);
        else if (tagCheck.state() == TagChecker.State.OWN)
            hint(g, tr("feed.account.tag.rules_short"), tagY + 18, RetroUi.GRAY, w - LABEL_W);
        else
            hint(g, tagCheck.message().getString(), tagY + 18, tagCheck.color(), w - LABEL_W);

        // Avatar
        label(g, "feed.account.avatar.label", avatarY);
        String choice = avatarChoice(a);
        // avatarChoice returns only skin, discord or none, so this key is one of three.
        hint(g, tr("feed.account.avatar.value." + choice), avatarY + 1, RetroUi.FG, textW);
        hint(g, tr(a.hasDiscordAvatar()
                        ? "feed.account.avatar.hint" : "feed.account.avatar.hint_nodiscord"),
                avatarY + 11, RetroUi.GRAY, textW);

        // Discord
        label(g, "feed.account.discord.label", discordY);
        // Three cases: not linked, linked with a known username, or linked without one.
        String dval = !a.discordLinked() ? tr("feed.account.discord.value_none")
                : a.discordUsername() != null ? tr("feed.account.discord.value_user", "@" + a.discordUsername())
                : tr("feed.account.discord.value_linked");
        hint(g, dval, discordY + 1, RetroUi.FG, textW);
        hint(g, a.tagProtected()
                        ? tr("feed.account.discord.hint_protected")
                        : tr("feed.account.discord.hint"),
                discordY + 11, a.tagProtected() ? AccountUi.GREEN : RetroUi.GRAY, textW);

        // Hidden players
        label(g, "feed.hide.label", hiddenY);
        int hc = HiddenPlayers.count();
        hint(g, hc == 0 ? tr("feed.hide.none") : tr("feed.hide.count", hc), hiddenY + 1, RetroUi.FG, textW);
        hint(g, tr("feed.hide.hint"), hiddenY + 11, RetroUi.GRAY, textW);

        // NSFW
        label(g, "feed.nsfw.label", nsfwY);
        // The on state is drawn in the error colour.
        hint(g, tr(a.showNsfw() ? "feed.nsfw.value_on" : "feed.nsfw.value_off"), nsfwY + 1,
                a.showNsfw() ? RetroUi.ERROR : RetroUi.FG, textW);
        hint(g, tr("feed.nsfw.hint"), nsfwY + 11, RetroUi.GRAY, textW);

        // Recovery key
        label(g, "feed.account.key.label", accountY);
        hint(g, tr("feed.account.key.value"), accountY + 1, RetroUi.GRAY, w - LABEL_W);

        // While a request runs, a working line with a blinking underscore takes the place of the
        // status message.
        if (busy) hint(g, tr("feed.account.working") + (RetroUi.blink() ? "_" : ""), statusY, RetroUi.GRAY, w - LABEL_W);
        else if (!status.getString().isEmpty()) AccountUi.drawWrapped(g, font, status.getString(), x + LABEL_W, statusY, w - LABEL_W, statusColor);
    }

    @Override public void onClose() {
        openPlayer(ownId());   // из профиля назад — на свой же аккаунт
    }
}
