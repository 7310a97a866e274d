/*
 * Modal for reporting a post or a comment: the user picks one reason chip from
 * `ModerationApi.REASONS`, wrapped into rows, and may type details. Submitting either marks the
 * report sent locally in offline mode or calls `ModerationApi.report` asynchronously. When the
 * result arrives it sets a sent or duplicate message and rebuilds the widgets. Once `sent` is set,
 * `init`, `getTitle`, `renderContent` and Enter all switch to a smaller confirmation state with a
 * single done button. `init` and `renderContent` must wrap chips the same way, which `chipRows`
 * provides for both.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.ModerationApi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Report modal: reason chips (reused <b>error</b>-colored) + free-text details. */
public class ReportScreen extends ModalScreen {

    private final String postId;
    /**
     * A non-null `commentId` means a comment is being reported; it also selects the title key.
     */
    private final String commentId;

    private EditBox detailsBox;
    /**
     * Kept in sync by the field's responder and restored in `init`, so typed text survives a
     * widget rebuild.
     */
    private String details = "";
    /**
     * Null until a chip is clicked; sending is blocked while it is null.
     */
    private String reason;
    /**
     * Once set, the screen stays in its confirmation state.
     */
    private Component sent;
    private boolean offline;

    public ReportScreen(FeedScreen home, String postId, String commentId) {
        super(Component.translatable(commentId != null
            ? "feed.report.title_comment" : "feed.report.title_post"), home);
        this.postId = postId;
        this.commentId = commentId;
    }

    public ReportScreen offline() {
        this.offline = true;
        return this;
    }

    @Override
    public Component getTitle() {
        return sent != null ? Component.translatable("feed.report.sent_title") : super.getTitle();
    }

    @Override
    protected void init() {
        if (sent != null) {
            // The confirmation state adds no field, just a 280x72 panel.
            layout(280, 72);
            return;
        }
        // lay out once so chipRows() can measure against the panel width
        layout(360, 124);
        int rows = chipRows();
        // Height grows 15px per chip row; for example, 2 rows give 134.
        layout(360, 104 + rows * 15);
        // Places the field below the chip rows, aligned with the chips 70px right of the labels.
        int y = bodyTop() + 2 + rows * 15;
        detailsBox = addField(AccountUi.field(font, innerX() + 70, y, innerW() - 70, 200,
            Component.translatable("feed.report.details_hint")));
        detailsBox.setValue(details);
        detailsBox.setResponder(s -> details = s);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = innerX();
        int by = py + ph - PAD - BTN_H;

        if (sent != null) {
            g.text(font, sent, x, bodyTop(), AccountUi.GREEN, false);
            String done = tr("feed.code.done");
            int dw = buttonWidth(done);
            button(g, done, px + pw - PAD - dw, by, dw, BTN_H,
                RetroUi.FG, false, mouseX, mouseY, this::onClose);
            return;
        }

        int fx = x + 70;
        int y = bodyTop();
        g.text(font, tr("feed.report.reason"), x, y + 2, RetroUi.GRAY, false);
        int cx = fx, line = 0;
        for (String r : ModerationApi.REASONS) {
            String label = ModerationScreen.reasonLabel(r);
            int cw = RetroUi.chipWidth(font, label);
            // Wraps when a chip would pass the right edge, but never at the start of a row, so a
            // chip wider than the panel still gets a row of its own.
            if (cx + cw > px + pw - PAD && cx > fx) {
                cx = fx;
                line++;
            }
            // The width returned by `chip` plus a 4px gap advances x; `r.equals(reason)` marks the
            // chosen chip.
            cx += chip(g, label, cx, y + line * 15, RetroUi.ERROR, r.equals(reason),
                () -> {
                    reason = r;
                    setStatus(null, RetroUi.ERROR);
                }) + 4;
        }

        // Skips the same row count `init` used, so the details label lines up with the field.
        y += 2 + chipRows() * 15;
        g.text(font, tr("feed.report.details"), x, y + 4, RetroUi.GRAY, false);
        y += 22;
        g.text(font, tr("feed.report.hint"), x, y, RetroUi.GRAY, false);

        button(g, tr("feed.account.cancel"), x, by, 0, BTN_H,
            RetroUi.FG, false, mouseX, mouseY, this::onClose);
        String ok = tr("feed.report.send");
        int ow = buttonWidth(ok);
        button(g, ok, px + pw - PAD - ow, by, ow, BTN_H, RetroUi.ERROR, false,
            mouseX, mouseY, reason == null ? null : this::submit);

        if (busy || !status.getString().isEmpty()) drawStatus(g, by - 12);
    }

    /**
     * Repeats the wrapping rule from `renderContent` without drawing and starts at one row.
     * Example: with 200px of room and three 80px chips, x goes 0, 84, 168, and the third chip (168
     * + 80 > 200) starts row 2.
     */
    private int chipRows() {
        int fx = innerX() + 70;
        int cx = fx, rows = 1;
        for (String r : ModerationApi.REASONS) {
            int cw = RetroUi.chipWidth(font, ModerationScreen.reasonLabel(r));
            if (cx + cw > px + pw - PAD && cx > fx) {
                cx = fx;
                rows++;
            }
            cx += cw + 4;
        }
        return rows;
    }

    private void submit() {
        // Blocks a second send while a request is pending, and Enter with no reason.
        if (busy || reason == null) return;
        if (offline) {
            sent = Component.translatable("feed.report.sent");
            // Re-runs `init`, which now takes the confirmation branch.
            rebuildWidgets();
            return;
        }
        busy = true;
        ModerationApi.report(postId, commentId, reason, details)
            .whenComplete((fresh, ex) -> minecraft.execute(() -> {
                busy = false;
                if (ex != null) {
                    setStatus(ModerationApi.describe(ex), RetroUi.ERROR);
                    return;
                }
                // `fresh` false means the server already had this report, so the duplicate message
                // is shown.
                sent = Component.translatable(fresh
                    ? "feed.report.sent"
                    : "feed.report.duplicate");
                rebuildWidgets();
            }));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        final int keyCode = event.key();
        if (isEnter(keyCode)) {
            // Enter closes in the confirmation state and submits otherwise.
            if (sent != null) onClose();
            else submit();
            return true;
        }
        return super.keyPressed(event);
    }
}
