/*
 * Registration screen that collects a nick and a tag. TagChecker checks the tag live, and
 * submitting sends a register request. On success it signs in and shows RecoveryCodeScreen, which
 * leads to next. Field values are kept in fields of this screen so they survive init() running
 * again. tick() drives the checker's debounce and disables the create button while a request is in
 * flight. Two further buttons open RecoverScreen and DiscordScreen, passing both this screen and
 * next.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.TagRules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Знакомство: регистрация аккаунта Feed — ник и тег. Отсюда же можно войти по коду
 * восстановления или через Discord.
 */
public class WelcomeScreen extends AccountPanelScreen {

    private final Screen next;
    /**
     * Read once, since the manager's flag is consumed on read.
     */
    private final boolean sessionLost;

    /**
     * A null own tag means the checker never reports OWN here.
     */
    private final TagChecker checker = new TagChecker(null); // своего тега тут ещё нет

    /**
     * Null only before the first init; afterwards it holds the user's text across re-layouts.
     */
    private String nickValue;
    private String tagValue;
    private EditBox nick;
    private EditBox tag;
    private RetroButton create;

    private String intro;
    private int introY;
    private int nickLabelY, tagLabelY, tagStatusY, statusY;

    public WelcomeScreen(Screen next) {
        super(Component.translatable("feed.account.welcome.title"));
        this.next = next;
        // Флаг одноразовый: читаем один раз здесь, init() может вызываться повторно.
        this.sessionLost = AccountManager.INSTANCE.consumeSessionLost();
    }

    @Override
    protected void init() {
        // Seeds both fields from the Minecraft user name only on the first init.
        if (nickValue == null) {
            String mc = minecraft.getUser().getName();
            nickValue = mc;
            tagValue = TagRules.suggestFrom(mc);
        }

        int w = panelWidth() - PAD * 2;
        intro = Component.translatable(sessionLost
                ? "feed.account.welcome.session_lost" : "feed.account.welcome.intro").getString();
        int introH = AccountUi.wrappedHeight(font, intro, w);

        // The sum mirrors the y offsets added below row by row; a changed row height must be
        // changed in both places.
        int y = layoutPanel(introH + 6 + 10 + 16 + 6
                + 10 + 16 + 3 + 10 + 2 + 10 + 4 + 18 + 6 + 18);

        introY = y;
        y += introH + 6;

        nickLabelY = y;
        y += 10;
        nick = addField(AccountUi.field(font, innerX(), y, innerW(), 32,
                Component.translatable("feed.account.nick.hint")));
        nick.setValue(nickValue);
        nick.setResponder(s -> nickValue = s);
        y += 22;

        tagLabelY = y;
        y += 10;
        tag = addField(AccountUi.tagField(font, innerX(), y, innerW(),
                Component.translatable("feed.account.tag.hint")));
        // The responder keeps tagValue and the checker in step with every edit.
        tag.setResponder(s -> {
            tagValue = s;
            checker.onChanged(s);
        });
        tag.setValue(tagValue);
        // Re-checks only when the checker does not already hold this value, so a re-init with the
        // same tag keeps its result instead of restarting the debounce.
        if (!tagValue.equals(checker.value())) checker.onChanged(tagValue);
        y += 19;

        tagStatusY = y;
        y += 12;

        statusY = y;
        y += 14;

        create = addRenderableWidget(new RetroButton(innerX(), y, innerW(), BTN_H,
                Component.translatable("feed.account.welcome.create"), b -> submit()));
        y += 18 + 6;

        int bw = buttonsRowWidth(2, 8);
        addRenderableWidget(new RetroButton(innerX(), y, bw, BTN_H,
                Component.translatable("feed.account.welcome.have_code"),
                b -> minecraft.setScreen(new RecoverScreen(this, next))));
        addRenderableWidget(new RetroButton(innerX() + bw + 8, y, bw, BTN_H,
                Component.translatable("feed.account.welcome.discord"),
                b -> minecraft.setScreen(new DiscordScreen(this, next, true))));

        // Focuses the tag field when no tag could be suggested.
        setInitialFocus(tagValue.isEmpty() ? tag : nick);
    }

    private void submit() {
        // busy blocks a second register request while one is pending.
        if (busy) return;

        // The nick is cleaned before validation, and the cleaned form is what gets sent.
        String cleanNick = TagRules.cleanNick(nickValue);
        if (!TagRules.validNick(cleanNick)) {
            setStatus(Component.translatable("feed.account.error.bad_nick"), RetroUi.ERROR);
            setFocused(nick);
            return;
        }

        // EMPTY is also not submittable, but it gets its own message instead of the checker's
        // empty one.
        if (checker.state() == TagChecker.State.EMPTY) {
            // Тег обязателен
            setStatus(Component.translatable("feed.account.tag.length"), RetroUi.ERROR);
            setFocused(tag);
            return;
        }
        // WAITING, CHECKING and ERROR still pass; the server gives the final answer.
        if (!checker.submittable()) {
            setStatus(checker.message(), RetroUi.ERROR);
            setFocused(tag);
            return;
        }

        busy = true;
        setStatus(null, RetroUi.GRAY);
        // Sends the checker's normalized tag, not the raw field text.
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().register(checker.value(), cleanNick),
                s -> {
                    busy = false;
                    AccountManager.INSTANCE.signIn(s);
                    // Показать код восстановления, потом перейти на next
                    minecraft.setScreen(new RecoveryCodeScreen(next, s.recoveryCode(), true));
                },
                err -> {
                    // busy is cleared in both outcomes, so the button becomes active again on the
                    // next tick after an error.
                    busy = false;
                    // Сервер сообщил, что тег занят — локальная проверка устарела
                    if ("tag_taken".equals(err.code)) checker.markTaken();
                    setStatus(AccountUi.describe(err), RetroUi.ERROR);
                });
    }

    @Override
    public void tick() {
        super.tick();
        checker.tick();
        // create is null until init has run.
        if (create != null) create.active = !busy;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Enter in either text field submits; elsewhere it keeps the default handling.
        if (isEnter(keyCode) && (getFocused() == nick || getFocused() == tag)) {
            submit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // После потери сессии вступление выделено акцентом.
        AccountUi.drawWrapped(g, font, intro, innerX(), introY, innerW(),
                sessionLost ? RetroUi.ACCENT : RetroUi.FG);
        AccountUi.drawLabel(g, font, Component.translatable("feed.account.nick.label"), innerX(), nickLabelY);
        AccountUi.drawLabel(g, font, Component.translatable("feed.account.tag.label"), innerX(), tagLabelY);
        // Shows the checker's live status in its state color, separate from the submit status line
        // below.
        g.text(font, checker.message(), innerX(), tagStatusY, checker.color(), false);
        drawStatus(g, statusY);
    }
}
