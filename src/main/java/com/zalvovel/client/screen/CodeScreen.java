/*
 * Shows a modal for creating or editing a community join code. It has a code entry (create only),
 * a note, chip rows for use limit, lifetime and approval mode, and a one-line summary of the
 * choices. The constructor seeds the choices from the edited code or from defaults, and init
 * rebuilds the text boxes from mirrored strings. Once a create succeeds, created is set, and init,
 * getTitle, renderContent and Enter all switch to a result view with a copy button. Edits and
 * revokes call the page's codesChanged and close. Offline creates build the code locally without a
 * server call.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Create or edit a join code. After a creation the screen swaps to a summary
 * showing the new code in a box with a copy button.
 */
public class CodeScreen extends ModalScreen {
	private static final int[] USES = {1, 5, 10, 25, 0}; // 0 = unlimited
	private static final int[] DAYS = {1, 7, 30, 0}; // 0 = forever
	private static final int LABEL_W = 84;
	private static final int ROW = 20;

	private final CommunityScreen page;
	private final String communityId;
	private final CommunityApi.Code editing; // null when creating

	private EditBox codeBox, noteBox;
	private String codeText = "", noteText;
	private int uses;
	private Integer days; // null = keep the current lifetime (editing)
	private boolean approval;

	/**
	 * Set after a successful create. While it is non-null, the screen shows the result view.
	 */
	private CommunityApi.Code created;
	/**
	 * After the first click, the copy button switches to its copied label and green colour.
	 */
	private boolean copied;

	public CodeScreen(FeedScreen home, CommunityScreen page, String communityId, CommunityApi.Code editing) {
		super(Component.translatable(editing == null ? "feed.code.new_title" : "feed.code.edit_title"), home);
		this.page = page;
		this.communityId = communityId;
		this.editing = editing;
		if (editing != null) {
			noteText = editing.note() == null ? "" : editing.note();
			// A null maxUses means unlimited and maps to the 0 chip.
			uses = editing.maxUses() == null ? 0 : editing.maxUses();
			// A code that has an expiry starts on days = null, and one without starts on forever
			// (0).
			days = editing.expiresAt() == null ? 0 : null;
			approval = editing.approval();
		} else {
			noteText = "";
			uses = 0;
			days = 0;
			approval = false;
		}
	}

	@Override
	public Component getTitle() {
		if (created != null) return Component.translatable("feed.code.created_title");
		return editing == null ? super.getTitle()
				: Component.translatable("feed.code.edit_title", editing.code());
	}

	@Override
	protected void init() {
		if (created != null) {
			layout(280, 94);
			return;
		}
		layout(380, 166);
		int fx = innerX() + LABEL_W, fw = innerW() - LABEL_W;
		int y = bodyTop();
		if (editing == null) {
			// insertText uppercases typed text and drops anything except A-Z, 0-9 and '-'. For
			// example, "ab c-1!" becomes "ABC-1".
			codeBox = new EditBox(font, fx + 4, y + 4, fw - 8, 10, Component.translatable("feed.code.code")) {
				@Override
				public void insertText(String text) {
					super.insertText(text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9-]", ""));
				}
			};
			codeBox.setBordered(false);
			codeBox.setMaxLength(16);
			codeBox.setTextColor(RetroUi.ACCENT);
			codeBox.setValue(codeText);
			codeBox.setResponder(s -> codeText = s);
			addField(codeBox);
			setInitialFocus(codeBox);
		}
		// The note row is placed one row plus 2 px down whether or not the code box exists, so
		// create and edit share a layout.
		y += ROW + 2;
		noteBox = addField(AccountUi.field(font, fx, y, fw, 40, Component.translatable("feed.code.note_hint")));
		noteBox.setValue(noteText);
		noteBox.setResponder(s -> noteText = s);
		if (editing != null) setInitialFocus(noteBox);
	}

	@Override
	protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (created != null) {
			renderCreated(g, mouseX, mouseY);
			return;
		}
		int x = innerX(), fx = x + LABEL_W;
		int y = bodyTop();
		g.text(font, tr("feed.code.code"), x, y + 4, RetroUi.GRAY, false);
		if (editing == null && codeText.isEmpty()) {
			// The empty-code hint shifts 6 px right while the code box has focus.
			g.text(font, tr("feed.code.code_hint"), fx + 4 + (codeBox != null && codeBox.isFocused() ? 6 : 0), y + 4,
					RetroUi.GRAY, false);
		}
		if (editing != null) g.text(font, editing.code(), fx, y + 4, RetroUi.ACCENT, false);
		y += ROW + 2;
		g.text(font, tr("feed.code.note"), x, y + 4, RetroUi.GRAY, false);
		y += ROW + 4;

		g.text(font, tr("feed.code.uses"), x, y + 2, RetroUi.GRAY, false);
		int cx = fx;
		// A current limit outside the presets gets its own selected chip
		boolean known = false;
		// For example, when editing a code limited to 3 uses, 3 matches no preset. A selected "3"
		// chip is then drawn first, and clicking it keeps 3.
		for (int u : USES) known |= u == uses;
		if (!known) {
			int keep = uses;
			cx += chip(g, String.valueOf(keep), cx, y, RetroUi.ACCENT, true, () -> uses = keep) + 4;
		}
		for (int u : USES) {
			String label = u == 0 ? "\u221e" : String.valueOf(u);
			cx += chip(g, label, cx, y, RetroUi.ACCENT, u == uses, () -> uses = u) + 4;
		}
		y += ROW - 4;

		g.text(font, tr("feed.code.lifetime"), x, y + 2, RetroUi.GRAY, false);
		cx = fx;
		if (editing != null && editing.expiresAt() != null) {
			// The current-lifetime chip's label is the second " · "-separated part of the page's
			// meta text for this code. It is selected while days is null.
			String now = page.codeMeta(editing).split(" · ")[1];
			cx += chip(g, now, cx, y, RetroUi.ACCENT, days == null, () -> days = null) + 4;
		}
		for (int d : DAYS) {
			String label = d == 0 ? tr("feed.code.forever") : tr("feed.code.days." + d);
			// A preset is lit only when days is non-null and equal to it, so no preset is lit
			// while the current lifetime is kept.
			cx += chip(g, label, cx, y, RetroUi.ACCENT, days != null && days == d, () -> days = d) + 4;
		}
		y += ROW - 4;

		g.text(font, tr("feed.code.mode"), x, y + 2, RetroUi.GRAY, false);
		cx = fx;
		cx += chip(g, tr("feed.manage.codes.instant"), cx, y, RetroUi.ACCENT, !approval, () -> approval = false) + 4;
		chip(g, tr("feed.manage.codes.approval"), cx, y, RetroUi.ACCENT, approval, () -> approval = true);
		y += ROW - 2;
		g.text(font, tr("feed.code.summary", summary()), x, y, RetroUi.FG, false);

		int by = py + ph - PAD - BTN_H;
		String cancel = tr("feed.account.cancel");
		button(g, cancel, x, by, 0, BTN_H, RetroUi.FG, false, mouseX, mouseY, this::onClose);
		if (editing != null) {
			String revoke = tr("feed.manage.codes.revoke");
			int cw = buttonWidth(cancel);
			button(g, revoke, x + cw + 8, by, 0, BTN_H, RetroUi.ERROR, false, mouseX, mouseY, this::revoke);
		}
		String ok = tr(editing == null ? "feed.code.create" : "feed.manage.settings.save");
		int ow = buttonWidth(ok);
		button(g, ok, px + pw - PAD - ow, by, ow, BTN_H, RetroUi.ACCENT, false, mouseX, mouseY, this::submit);
		if (busy || !status.getString().isEmpty()) drawStatus(g, by - 12);
	}

	/**
	 * Joins three parts with commas. For example, uses 5, days 7 and approval off give the
	 * "people" string with 5, the seven-day string and the instant string.
	 */
	private String summary() {
		String u = uses == 0 ? tr("feed.code.sum.anyone")
				: uses == 1 ? tr("feed.code.sum.one") : tr("feed.code.sum.people", uses);
		String d = days == null ? tr("feed.code.sum.keep")
				: days == 0 ? tr("feed.code.sum.forever") : tr("feed.code.sum.days." + days);
		String a = tr(approval ? "feed.code.sum.approval" : "feed.code.sum.instant");
		return u + ", " + d + ", " + a;
	}

	private void renderCreated(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int x = innerX(), w = innerW();
		int y = bodyTop();
		g.text(font, tr("feed.code.created_hint"), x, y, RetroUi.FG, false);
		y += 13;
		g.fill(x, y, x + w, y + 20, RetroUi.BG);
		g.outline(x, y, w, 20, RetroUi.ACCENT);
		String code = created.code();
		// Centres the code horizontally inside the 20 px box.
		g.text(font, code, x + (w - font.width(code)) / 2, y + 6, RetroUi.ACCENT, false);

		int by = py + ph - PAD - BTN_H;
		String copy = tr(copied ? "feed.manage.codes.copied" : "feed.code.copy");
		button(g, copy, x, by, 0, BTN_H, copied ? AccountUi.GREEN : RetroUi.ACCENT, false, mouseX, mouseY, () -> {
			minecraft.keyboardHandler.setClipboard(code);
			copied = true;
		});
		String done = tr("feed.code.done");
		int dw = buttonWidth(done);
		button(g, done, px + pw - PAD - dw, by, dw, BTN_H, RetroUi.FG, false, mouseX, mouseY, this::onClose);
	}

	private void submit() {
		if (busy) return;
		String code = codeText.trim();
		// An empty code is allowed on create and is sent as null. A typed code must be at least 4
		// characters and may not start or end with '-'.
		if (editing == null && !code.isEmpty() && (code.length() < 4 || code.startsWith("-") || code.endsWith("-"))) {
			setStatus(Component.translatable("feed.code.bad_code"), RetroUi.ERROR);
			return;
		}
		// Offline creates skip the server and show a locally built Code, using a fixed code string
		// when none was typed. Edits still go through the server.
		if (page.offline() && editing == null) {
			created = new CommunityApi.Code(code.isEmpty() ? "MF-PREV-1EW2" : code, noteText, 0,
					uses == 0 ? null : uses, null, approval, false);
			rebuildWidgets();
			return;
		}
		busy = true;
		setStatus(Component.translatable("feed.screen.loading"), RetroUi.GRAY);
		// Create sends a null days as 0. Update passes days through, so null there means keep the
		// current lifetime.
		CompletableFuture<CommunityApi.Code> f = editing == null
				? CommunityApi.createCode(communityId, code.isEmpty() ? null : code, noteText, approval, uses,
						days == null ? 0 : days)
				: CommunityApi.updateCode(communityId, editing.code(), noteText, approval, uses, days);
		f.whenComplete((c, ex) -> minecraft.execute(() -> {
			busy = false;
			if (ex != null) {
				setStatus(CommunityApi.describe(ex), RetroUi.ERROR);
				return;
			}
			// On success the page is told the codes changed before this screen either shows the
			// new code or closes.
			setStatus(null, RetroUi.ERROR);
			page.codesChanged();
			if (editing == null) {
				created = c; // keep the screen open to show the code
				rebuildWidgets();
			} else {
				onClose();
			}
		}));
	}

	/**
	 * Asks for confirmation with this screen as parent. On confirm it shows this screen again
	 * first, so busy and any error status appear here while the revoke runs.
	 */
	private void revoke() {
		var c = editing;
		minecraft.setScreen(new RetroConfirmScreen(this, Component.translatable("feed.manage.codes.revoke"),
				Component.translatable("feed.manage.codes.revoke_confirm", c.code()),
				Component.translatable("feed.manage.codes.revoke"), true, () -> {
					minecraft.setScreen(this);
					busy = true;
					CommunityApi.revokeCode(communityId, c.code()).whenComplete((r, ex) -> minecraft.execute(() -> {
						busy = false;
						if (ex != null) {
							setStatus(CommunityApi.describe(ex), RetroUi.ERROR);
							return;
						}
						page.codesChanged();
						onClose();
					}));
				}));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();
		// Enter submits the form, or closes the screen on the result view.
		if (isEnter(keyCode) && created == null) {
			submit();
			return true;
		}
		if (isEnter(keyCode) && created != null) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}
}
