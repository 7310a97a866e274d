/*
 * Takes an invite code and joins a community. init builds a filtered edit box whose text survives
 * re-init through keep. renderContent draws the label, the submit button and either the Esc hint
 * or the status. submit, run by the button or by Enter, calls CommunityApi.join. A need_18 error
 * leads to confirm18, which turns on NSFW display through the account API and then submits again.
 * A pending result shows a message; a direct join reloads the player's communities and switches
 * the parent to the new one. The busy flag stops a second submit from starting while a request
 * runs.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.account.AccountManager;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Enter an invite code: joins the community, or asks past the age gate. */
public class JoinCodeScreen extends ModalScreen {

    private EditBox code;
    private int fieldY;
    /**
     * Last typed text, kept through the responder and put back when init runs again.
     */
    private String keep = "";

    public JoinCodeScreen(FeedScreen parent) {
        super(Component.translatable("feed.join.title"), parent);
    }

    @Override
    protected void init() {
        layout(270, 100);
        fieldY = bodyTop() + 14;
        // typed or pasted text is uppercased and stripped to A-Z, 0-9 and dashes
        code = new EditBox(font, innerX() + 4, fieldY + 4, innerW() - 8, 10,
                Component.translatable("feed.join.title")) {
            @Override
            public void insertText(String text) {
                // For example, pasting "mf-ab12 cd34" inserts "MF-AB12CD34": it is uppercased and
                // the space is dropped.
                super.insertText(text.toUpperCase(Locale.ROOT)
                        .replaceAll("[^A-Z0-9-]", ""));
            }
        };
        code.setBordered(false);
        code.setMaxLength(16);
        code.setTextColor(RetroUi.ACCENT);
        code.setHint(Component.literal("MF-XXXX-XXXX")
                .withColor(RetroUi.GRAY & 0xFFFFFF));
        code.setValue(keep);
        code.setResponder(s -> keep = s);
        addField(code);
        setInitialFocus(code);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, tr("feed.join.label"), innerX(), bodyTop(), RetroUi.FG, false);

        // idle: the Esc hint sits in the submit button's row; otherwise the
        // status line is drawn below the field
        int by = py + ph - PAD - BTN_H;
        String label = tr("feed.join.submit");
        int bw = buttonWidth(label);
        button(g, label, px + pw - PAD - bw, by, bw, BTN_H, RetroUi.ACCENT, false,
                mouseX, mouseY, this::submit);
        // Only when idle with no status does the Esc hint fill the button row; otherwise the
        // status is drawn below the field.
        if (!busy && status.getString().isEmpty()) {
            g.text(font, tr("feed.join.esc"), innerX(), by + 4, RetroUi.GRAY, false);
        } else {
            drawStatus(g, fieldY + AccountUi.FIELD_H + 6);
        }
    }

    private void submit() {
        String value = code.getValue().trim();
        // Codes shorter than 4 characters, and presses while a request runs, are ignored without a
        // message.
        if (value.length() < 4 || busy) return;
        busy = true;
        setStatus(null, RetroUi.ERROR);

        CommunityApi.join(value).whenComplete((r, ex) ->
                minecraft.execute(() -> {
                    busy = false;
                    if (ex != null) {
                        if ("need_18".equals(
                                CommunityApi.error(ex).code)) {
                            confirm18();
                            return;
                        }
                        setStatus(CommunityApi.describe(ex),
                                RetroUi.ERROR);
                        return;
                    }
                    // A pending result reloads the community list and names the community in the
                    // status, and the screen stays open.
                    if ("pending".equals(r.status())) {
                        parent.loadCommunities();
                        setStatus(Component.translatable("feed.join.pending",
                                r.community().name()), AccountUi.GREEN);
                        return;
                    }
                    // Joined: refresh the list, then take the player there.
                    CommunityApi.mine().whenComplete(
                            (m, e2) -> minecraft.execute(() -> {
                                // This runs once mine() completes, whether it succeeded or failed;
                                // its result is not used.
                                parent.switchSpace(r.community().id());
                                minecraft.setScreen(parent);
                            }));
                }));
    }

    private void confirm18() {
        minecraft.setScreen(new RetroConfirmScreen(this,
                Component.translatable("feed.nsfw.join_title"),
                Component.translatable("feed.nsfw.join_confirm"),
                Component.translatable("feed.nsfw.confirm_yes"), true, () -> {
            // This returns to the join screen first so that the retry's status shows here.
            minecraft.setScreen(this);
            busy = true;
            AccountManager.thenOnMain(
                    AccountManager.INSTANCE.api().setShowNsfw(true),
                    updated -> {
                        // busy must be cleared before submit, since submit returns early while it
                        // is set.
                        busy = false;
                        AccountManager.INSTANCE.updateAccount(updated);
                        // Resubmits the code still in the field, now with NSFW display enabled.
                        submit();
                    },
                    e -> {
                        busy = false;
                        setStatus(AccountUi.describe(e),
                                RetroUi.ERROR);
                    });
        }));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Enter submits just like the button.
        if (isEnter(keyCode)) { submit(); return true; }
        return super.keyPressed(event);
    }
}
