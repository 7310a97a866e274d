/*
 * Confirmation dialog showing a wrapped message, drawn red when `danger` is set, above a confirm
 * button and a cancel button. Confirm only runs `onYes` and leaves any screen change to it. Cancel
 * and Esc reopen `parent` through `onClose`.
 */
package com.zalvovel.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Generic 2-option confirmation dialog: message + [ok] [cancel]. Returns to parent on cancel. */
public class RetroConfirmScreen extends AccountPanelScreen {

    private final Screen parent;
    private final Component message;
    private final Component yesLabel;
    private final boolean danger; // tints the message red for destructive actions
    private final Runnable onYes;

    private int textY;

    public RetroConfirmScreen(Screen parent, Component title, Component message, Component yesLabel,
                              boolean danger, Runnable onYes) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.yesLabel = yesLabel;
        this.danger = danger;
        this.onYes = onYes;
    }

    @Override
    protected void init() {
        // Measures the message at the panel width minus 20, then sizes the panel as text height
        // plus an 8px gap plus an 18px button row.
        int textH = AccountUi.wrappedHeight(font, message.getString(), panelWidth() - 20);
        int y = layoutPanel(textH + 8 + 18);
        textY = y;
        y += textH + 8;
        int bw = buttonsRowWidth(2, 8);
        addRenderableWidget(new RetroButton(innerX(), y, bw, BTN_H, yesLabel,
            b -> onYes.run()));
        addRenderableWidget(new RetroButton(innerX() + bw + 8, y, bw, BTN_H,
            Component.translatable("feed.account.cancel"), b -> onClose()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        AccountUi.drawWrapped(g, font, message.getString(), innerX(), textY, innerW(),
            danger ? RetroUi.ERROR : RetroUi.FG);
    }

    @Override
    public void onClose() {
        // Shared by the cancel button and Esc.
        minecraft.setScreen(parent);
    }
}
