/*
 * Signs in with a recovery code. init sizes the panel from the wrapped intro text, which gains a
 * warning when an account is already signed in. It also builds a code field that upper-cases input
 * and drops other characters, plus sign-in and back buttons. submit checks that exactly 20 letters
 * and digits remain once dashes are removed, then sends the trimmed code. On success it signs in
 * and shows the returned recovery code on a screen that leads on to next; on failure it shows the
 * error. The typed code is kept in a string field so rebuilds do not lose it.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.account.AccountManager;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Вход по коду восстановления. После успешного входа показывается код
 * восстановления аккаунта.
 */
public class RecoverScreen extends AccountPanelScreen {

    private static final int CODE_CHARS = 20;   // 5 групп по 4

    private final Screen back;   // куда вернуть ESC
    private final Screen next;   // куда после успешного входа

    /**
     * Survives rebuilds and is cleared after a successful sign-in.
     */
    private String codeValue = "";
    private EditBox code;
    private RetroButton signIn;
    private String intro;
    private int introY, labelY, statusY;

    public RecoverScreen(Screen back, Screen next) {
        super(Component.translatable("feed.account.recover.title"));
        this.back = back;
        this.next = next;
    }

    @Override
    protected void init() {
        int w = panelWidth() - PAD * 2;
        var current = AccountManager.INSTANCE.account();
        // высота считается от реально обёрнутого текста, а не от одной строки
        intro = Component.translatable("feed.account.recover.intro").getString();
        if (current != null)
            intro += "\n" + Component.translatable("feed.account.recover.replace", "@" + current.tag()).getString();
        // The intro is measured wrapped to the panel's inner width, so a long translation or the
        // added warning line grows the panel.
        int introH = AccountUi.wrappedHeight(font, intro, w);

        // The fixed parts add 68 px to the intro, so a 30 px intro asks for a 98 px panel.
        int y = layoutPanel(introH + 6 + 10 + 16 + 4 + 10 + 4 + 18);

        introY = y; y += introH + 6;
        labelY = y; y += 10;
        // Typed or pasted text is filtered: "abcd efgh" is inserted as "ABCDEFGH".
        code = addField(new EditBox(font, innerX() + 4, y + 4, innerW() - 8, 10, Component.translatable("feed.account.recover.hint")) {
            @Override public void insertText(String text) {
                // в верхний регистр, всё кроме букв, цифр и тире отбрасываем
                super.insertText(text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9-]", ""));
            }
        });
        code.setBordered(false);
        // 32 leaves room for the 20 code characters, the 4 dashes and a few extras.
        code.setMaxLength(32);
        code.setTextColor(RetroUi.ACCENT);
        // The mask keeps only the RGB part of the grey.
        code.setHint(Component.literal("XXXX-XXXX-XXXX-XXXX-XXXX").withColor(RetroUi.GRAY & 0xFFFFFF));
        code.setValue(codeValue);
        code.setResponder(s -> codeValue = s);
        y += 20;

        statusY = y; y += 14;
        int bw = buttonsRowWidth(2, 8);
        signIn = addRenderableWidget(new RetroButton(innerX(), y, bw, BTN_H, Component.translatable("feed.account.recover.sign_in"), b -> submit()));
        addRenderableWidget(new RetroButton(innerX() + bw + 8, y, bw, BTN_H, Component.translatable("feed.account.back"), b -> onClose()));
        setInitialFocus(code);
    }

    private void submit() {
        if (busy) return;
        // Dashes are removed before counting, so "ABCD-EFGH-IJKL-MNOP-QRST" gives 20. The value
        // sent still has its dashes, only trimmed.
        String stripped = codeValue.replaceAll("[^A-Z0-9]", "");
        if (stripped.length() != CODE_CHARS) {
            setStatus(Component.translatable("feed.account.recover.length"), RetroUi.ERROR);
            return;
        }
        busy = true;
        // Clears any earlier error while the request runs.
        setStatus(null, RetroUi.GRAY);
        AccountManager.thenOnMain(AccountManager.INSTANCE.api().recover(codeValue.trim()),
                s -> {
                    busy = false;
                    AccountManager.INSTANCE.signIn(s);
                    codeValue = "";
                    // The returned code is shown on a screen that continues to next, not back.
                    minecraft.setScreen(new RecoveryCodeScreen(next, s.recoveryCode(), false));
                },
                err -> { busy = false; setStatus(AccountUi.describe(err), RetroUi.ERROR); });
    }

    @Override public void tick() {
        super.tick();
        // Disabled while a request runs.
        if (signIn != null) signIn.active = !busy;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (isEnter(keyCode) && getFocused() == code) { submit(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        AccountUi.drawWrapped(g, font, intro, innerX(), introY, innerW(), RetroUi.FG);
        AccountUi.drawLabel(g, font, Component.translatable("feed.account.recover.label"), innerX(), labelY);
        drawStatus(g, statusY);
    }

    @Override public void onClose() {
        minecraft.setScreen(back);
    }
}
