/*
 * Shows a modal for banning a user: a reason field, a row of length chips from
 * ModerationApi.BAN_DAYS, and, when a post is given, a checkbox to delete the content. The choices
 * live in fields, and the reason box writes back through a responder so rebuilds keep the text.
 * Submitting either reports the ban straight to onBanned when offline, or calls ModerationApi.ban
 * and handles the reply on the client thread.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.ModerationApi;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Ban a user with a reason and a length, optionally wiping the post or comment
 * that earned it. In offline mode the ban goes straight to the callback
 * without a server call.
 */
public class BanScreen extends ModalScreen {
	private static final int LABEL_W = 70;
	private static final int ROW = 20;

	private final String userId;
	private final String nick;
	private final String postId;
	private final String commentId;
	/** Takes the ban's end and whether the ban deleted the post it was made from. */
	private final BiConsumer<Long, Boolean> onBanned;

	private EditBox reasonBox;
	private String reason = "";
	private int days = 7;
	private boolean deleteContent = true;
	private boolean offline;

	/**
	 * A null nick shows as "?" in the title and is stored as "?". postId and commentId may be
	 * null, and the delete option only appears when postId is set.
	 */
	public BanScreen(FeedScreen home, String userId, String nick, String postId, String commentId,
			BiConsumer<Long, Boolean> onBanned) {
		super(Component.translatable("feed.ban.title", nick == null ? "?" : nick), home);
		this.userId = userId;
		this.nick = nick == null ? "?" : nick;
		this.postId = postId;
		this.commentId = commentId;
		this.onBanned = onBanned;
	}

	/**
	 * Returns this so it can be chained onto the constructor. It must be called before submitting
	 * to have any effect.
	 */
	public BanScreen offline() {
		offline = true;
		return this;
	}

	@Override
	protected void init() {
		// The panel is 16 px taller when the delete checkbox row is shown.
		layout(340, postId != null ? 150 : 134);
		// The reason box sits ROW - 6 below the body top, the same offset renderContent uses for
		// the reason label row.
		int y = bodyTop() + ROW - 6;
		reasonBox = addField(AccountUi.field(font, innerX() + LABEL_W, y, innerW() - LABEL_W, 200,
				Component.translatable("feed.ban.reason_hint")));
		reasonBox.setValue(reason);
		reasonBox.setResponder(s -> reason = s);
		setInitialFocus(reasonBox);
	}

	@Override
	protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int x = innerX(), fx = x + LABEL_W;
		int y = bodyTop();
		g.text(font, tr("feed.ban.hint"), x, y, RetroUi.GRAY, false);
		y += ROW - 6;
		g.text(font, tr("feed.ban.reason"), x, y + 4, RetroUi.GRAY, false);
		y += ROW + 4;
		g.text(font, tr("feed.ban.length"), x, y + 2, RetroUi.GRAY, false);
		int cx = fx;
		// There is one chip per BAN_DAYS entry, where 0 means forever. Each chip's width plus 4 px
		// advances cx, and clicking a chip sets days.
		for (int d : ModerationApi.BAN_DAYS) {
			String label = d == 0 ? tr("feed.code.forever") : tr("feed.code.days." + d);
			cx += chip(g, label, cx, y, RetroUi.ERROR, d == days, () -> days = d) + 4;
		}
		y += ROW - 2;
		if (postId != null) {
			String label = tr(commentId != null ? "feed.ban.delete_comment" : "feed.ban.delete_post");
			// The hover and click area covers the 9 px box and its label: 14 px plus the label
			// width wide, from y - 1 and 11 px tall.
			boolean hover = mouseX >= fx && mouseX < fx + 14 + font.width(label)
					&& mouseY >= y - 1 && mouseY < y + 10;
			g.fill(fx, y, fx + 9, y + 9, RetroUi.BG);
			g.outline(fx, y, 9, 9, hover ? RetroUi.FG : RetroUi.GRAY);
			if (deleteContent) PixelIcon.draw(g, "check", fx + 1, y + 1, RetroUi.ACCENT);
			g.text(font, label, fx + 14, y + 1, hover ? RetroUi.STRONG : RetroUi.FG, false);
			hit(fx, y - 1, 14 + font.width(label), 11, () -> deleteContent = !deleteContent);
			y += ROW - 4;
		}
		String sum = days == 0 ? tr("feed.ban.sum.forever")
				: tr("feed.ban.sum.days", tr("feed.code.sum.days." + days));
		g.text(font, sum, x, y, RetroUi.FG, false);

		int by = py + ph - PAD - BTN_H;
		button(g, tr("feed.account.cancel"), x, by, 0, BTN_H, RetroUi.FG, false, mouseX, mouseY, this::onClose);
		String ok = tr("feed.ban.submit");
		int ow = buttonWidth(ok);
		button(g, ok, px + pw - PAD - ow, by, ow, BTN_H, RetroUi.ERROR, false, mouseX, mouseY, this::submit);
		// The status line only takes space while busy or when a message is set.
		if (busy || !status.getString().isEmpty()) drawStatus(g, by - 12);
	}

	private void submit() {
		if (busy) return;
		if (offline) {
			// The end time is now plus days in milliseconds, or null for forever. For example, 7
			// days is 7 * 86,400,000 = 604,800,000 ms later. Content is never reported as deleted
			// here.
			onBanned.accept(days == 0 ? null : System.currentTimeMillis() + days * 86_400_000L, false);
			onClose();
			return;
		}
		busy = true;
		ModerationApi.ban(userId, days, reason,
				postId, commentId, postId != null && deleteContent)
			.whenComplete((until, ex) -> minecraft.execute(() -> {
				busy = false;
				if (ex != null) {
					setStatus(ModerationApi.describe(ex), RetroUi.ERROR);
					return;
				}
				// Back first, so that the callback may leave for another screen.
				onClose();
				// The Boolean is true only when a post, not a comment, was deleted. A ticked
				// comment deletion reports false.
				onBanned.accept(until, commentId == null && postId != null && deleteContent);
			}));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();
		// Enter submits from anywhere on the screen, including while typing in the reason box.
		if (isEnter(keyCode)) { submit(); return true; }
		return super.keyPressed(event);
	}
}
