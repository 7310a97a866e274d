/*
 * Shows a recovery code in a highlighted box between an intro text and a warning, with a copy
 * button and a continue button. Continue and Esc stay locked until the code has been copied or 2.5
 * seconds have passed since the screen was built. `tick` re-checks that condition every tick.
 * Closing by either path opens the screen passed in as `next`.
 */
package com.zalvovel.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Displays a recovery code with copy and continue buttons. Continue unlocks
 * after a short delay or once the code has been copied.
 */
public class RecoveryCodeScreen extends AccountPanelScreen {

    private static final long DONE_DELAY_MS = 2500;
    private static final int CODE_BOX_H = 22;

    private final Screen next;
    private final String code;
    private final boolean firstTime;
    /**
     * Captured when the object is built, not in `init`, so a resize that re-runs `init` does not
     * restart the delay.
     */
    private final long shownAt = System.currentTimeMillis();

    /**
     * Kept outside `init`, so a rebuilt screen still shows the copied label and stays unlocked.
     */
    private boolean copied;
    private RetroButton copyButton, doneButton;

    private int introY, codeY, warnY;
    private String intro, warn;

    public RecoveryCodeScreen(Screen next, String code, boolean firstTime) {
        super(Component.translatable("feed.account.recovery.title"));
        this.next = next;
        this.code = code;
        this.firstTime = firstTime;
    }

    @Override
    protected void init() {
        int w = panelWidth() - PAD * 2;
        intro = Component.translatable(
            firstTime ? "feed.account.recovery.intro_new" : "feed.account.recovery.intro")
            .getString();
        warn = Component.translatable("feed.account.recovery.warn").getString();
        int introH = AccountUi.wrappedHeight(font, intro, w);
        int warnH = AccountUi.wrappedHeight(font, warn, w);
        // The panel body is intro, a 6px gap, the 22px code box, a 6px gap, the warning, an 8px
        // gap and an 18px button row; for example, introH 18 and warnH 9 give 87.
        int y = layoutPanel(introH + 6 + CODE_BOX_H + 6 + warnH + 8 + 18);
        introY = y;
        y += introH + 6;
        codeY = y;
        y += CODE_BOX_H + 6;
        warnY = y;
        y += warnH + 8;

        int bw = buttonsRowWidth(2, 8);
        copyButton = addRenderableWidget(new RetroButton(innerX(), y, bw, BTN_H,
            copyLabel(), b -> {
                minecraft.keyboardHandler.setClipboard(code);
                copied = true;
                // The label flips right away, but the continue button only becomes active at the
                // next `tick`.
                b.setMessage(copyLabel());
            }));
        doneButton = addRenderableWidget(new RetroButton(innerX() + bw + 8, y, bw, BTN_H,
            Component.translatable("feed.account.recovery.done"), b -> onClose()));
        // Set here too, so a screen rebuilt after the delay is not briefly disabled until the next
        // tick.
        doneButton.active = doneReady();
    }

    private Component copyLabel() {
        return Component.translatable(copied
            ? "feed.account.recovery.copied"
            : "feed.account.recovery.copy");
    }

    private boolean doneReady() {
        // Example: 1000 ms after construction with no copy this is false; at 2500 ms or later, or
        // after a copy, it is true.
        return copied || System.currentTimeMillis() - shownAt >= DONE_DELAY_MS;
    }

    @Override
    public void tick() {
        super.tick();
        if (doneButton != null) doneButton.active = doneReady();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        AccountUi.drawWrapped(g, font, intro, innerX(), introY, innerW(), RetroUi.FG);

        g.fill(innerX(), codeY, innerX() + innerW(), codeY + CODE_BOX_H, RetroUi.HOVER_BG);
        g.outline(innerX(), codeY, innerW(), CODE_BOX_H, RetroUi.ACCENT);
        // Centers the code in the box; for example, innerW 300 and a code width of 120 put it 90px
        // in.
        int cx = innerX() + (innerW() - font.width(code)) / 2;
        // (22 - 8) / 2 = 7 places the 8px-tall glyphs in the middle of the box.
        g.text(font, code, cx, codeY + (CODE_BOX_H - 8) / 2, RetroUi.ACCENT, false);

        AccountUi.drawWrapped(g, font, warn, innerX(), warnY, innerW(), RetroUi.GRAY);
    }

    /** Esc is refused until the user has had a moment to actually see the code. */
    @Override
    public boolean shouldCloseOnEsc() {
        return doneReady();
    }

    @Override
    public void onClose() {
        // Both the continue button and Esc end up here.
        minecraft.setScreen(next);
    }
}
