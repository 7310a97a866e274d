/*
 * Shows a modal for applying to run a community, picking one of five states from the cached
 * community data and the account each time widgets are built. Only the form state builds input
 * widgets. The other states just size the panel and draw a message with a close or Discord button.
 * Text typed into the four fields is copied into keep and written back on each form init.
 * Submitting calls CommunityApi.apply and handles the reply on the client thread through
 * minecraft.execute.
 */
package com.zalvovel.client.screen;

import com.zalvovel.client.CommunityApi;
import com.zalvovel.client.account.AccountManager;
import com.zalvovel.client.account.UpdateChecker;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Apply for a community. The UI hangs off the account: an already-owned or
 * pending community replaces the form, and a missing Discord link blocks
 * submission with a button to the link flow (which returns here).
 */
public class ApplyScreen extends ModalScreen {
	private static final int W = 320;
	private static final int ABOUT_H = 44;

	private enum Mode { FORM, NEED_DISCORD, PENDING, OWNER, SENT }

	private Mode mode;
	private EditBox name, description, links;
	private MultiLineEditBox about;
	private int aboutH;
	private int y0;
	// Field text is mirrored here so it survives widget rebuilds,
	// e.g. after a Discord detour.
	private String[] keep = {"", "", "", ""};
	private String discordUrl;

	public ApplyScreen(FeedScreen parent) {
		super(Component.translatable("feed.apply.title"), parent);
	}

	/**
	 * The order decides which state wins. SENT sticks once set. Owning any community beats a
	 * pending application, and both beat the Discord check. A null cached model skips the first
	 * two checks, and a null account skips the Discord check, so either can fall through to FORM.
	 */
	private Mode pickMode() {
		if (mode == Mode.SENT) return Mode.SENT; // survives the Discord detour
		var m = CommunityApi.cached();
		if (m != null && m.communities().stream().anyMatch(CommunityApi.Community::isOwner)) return Mode.OWNER;
		if (m != null && m.application() != null && m.application().pending()) return Mode.PENDING;
		var a = AccountManager.INSTANCE.account();
		if (a != null && !a.discordLinked()) return Mode.NEED_DISCORD;
		return Mode.FORM;
	}

	@Override
	protected void init() {
		mode = pickMode();
		// Non-form states use a fixed 300x110 panel and build no widgets.
		if (mode != Mode.FORM) {
			layout(300, 110);
			return;
		}
		// Usable width is the panel width, capped at W and at the window width minus 16, less
		// padding on both sides. For example, a 250 px window gives min(320, 234) - 2 * PAD.
		int w0 = Math.min(W, width - 16) - PAD * 2;
		int introH = AccountUi.wrappedHeight(font, tr("feed.apply.intro"), w0);
		// The panel height is fixed spacing plus the wrapped intro, the optional 22 px rejection
		// line, and ABOUT_H for the About box.
		int h = 16 + introH + 4 + rejectedH() + 90 + 10 + ABOUT_H + 4 + 22 + 16 + 20;
		// The About height below works from this h. For example, with a rejection line and h 10 px
		// over height - 16, aboutH = 44 - min(22, 10) = 34. Once h is 22 px or more over, it stays
		// at 22.
		layout(W, h);
		// Where the panel can't be that tall, the rejection line takes its room from the About box,
		// so the Links field stays clear of the Send button.
		aboutH = ABOUT_H - Math.min(rejectedH(), Math.max(0, h - (height - 16)));
		// Each field sits 10 px under its label, which renderContent draws from y0
		int x = innerX(), w = innerW();
		// Fields start below the intro, its 4 px gap and any rejection line. The 30 px and aboutH
		// + 14 steps here must match the label steps in renderContent.
		int y = bodyTop() + introH + 4 + rejectedH();
		y0 = y;
		y += 10;
		name = addField(AccountUi.field(font, x, y, w, 32, Component.translatable("feed.apply.name")));
		y += 30;
		description = addField(AccountUi.field(font, x, y, w, 200, Component.translatable("feed.apply.description")));
		y += 30;
		about = RetroTextArea.create(font, x, y, w, aboutH, Component.translatable("feed.apply.about_hint"), Component.empty());
		about.setCharacterLimit(1000);
		addRenderableWidget(about);
		y += aboutH + 14;
		links = addField(AccountUi.field(font, x, y, w, 300, Component.translatable("feed.apply.links_hint")));
		name.setValue(keep[0]);
		description.setValue(keep[1]);
		about.setValue(keep[2]);
		links.setValue(keep[3]);
		// Slots 0 to 3 are name, description, about and links. This order must match the restore
		// lines above and the reset after a successful send.
		name.setResponder(s -> keep[0] = s);
		description.setResponder(s -> keep[1] = s);
		about.setValueListener(s -> keep[2] = s);
		links.setResponder(s -> keep[3] = s);
		setInitialFocus(name);
	}

	/**
	 * Returns 22 only when the cached application's status is exactly "rejected", else 0. init and
	 * renderContent each call it and expect the same answer.
	 */
	private int rejectedH() {
		var m = CommunityApi.cached();
		return m != null && m.application() != null && "rejected".equals(m.application().status()) ? 22 : 0;
	}

	@Override
	protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// by is the top of the button row: the panel bottom minus padding and button height.
		int x = innerX(), w = innerW(), by = py + ph - PAD - BTN_H;
		switch (mode) {
			case FORM -> {
				int y = AccountUi.drawWrapped(g, font, tr("feed.apply.intro"), x, bodyTop(), w, RetroUi.GRAY);
				// The message sits 2 px under the intro, inside the 22 px reserved by rejectedH. A
				// null reason shows as "-".
				if (rejectedH() > 0) {
					var app = CommunityApi.cached().application();
					AccountUi.drawWrapped(g, font, tr("feed.apply.rejected", app.name(),
							app.reason() == null ? "-" : app.reason()), x, y + 2, w, RetroUi.ERROR);
				}
				// Each label rides just above its own field
				int ly = y0;
				g.text(font, tr("feed.apply.name"), x, ly, RetroUi.FG, false);
				ly += 30;
				g.text(font, tr("feed.apply.description"), x, ly, RetroUi.FG, false);
				ly += 30;
				g.text(font, tr("feed.apply.about"), x, ly, RetroUi.FG, false);
				ly += aboutH + 14;
				g.text(font, tr("feed.apply.links"), x, ly, RetroUi.FG, false);
				// The status line sits 22 px above the buttons, below the Links field.
				drawStatus(g, by - 22);
				String send = tr("feed.apply.submit");
				int bw = buttonWidth(send);
				button(g, send, px + pw - PAD - bw, by, bw, BTN_H, RetroUi.ACCENT, false, mouseX, mouseY, this::submit);
				// The Discord button appears only after a not_in_guild failure sets discordUrl. A
				// new submit clears it.
				if (discordUrl != null) {
					button(g, tr("feed.apply.open_discord"), x, by, 0, BTN_H, RetroUi.FG, false, mouseX, mouseY,
							() -> Util.getPlatform().openUri(discordUrl));
				}
			}
			case NEED_DISCORD -> {
				AccountUi.drawWrapped(g, font, tr("feed.apply.need_discord"), x, bodyTop() + 4, w, RetroUi.FG);
				// When this screen is shown again after DiscordScreen, init runs pickMode again,
				// so a now-linked account gets the form.
				String link = tr("feed.apply.link_discord");
				int bw = buttonWidth(link);
				button(g, link, px + pw - PAD - bw, by, bw, BTN_H, RetroUi.ACCENT, false, mouseX, mouseY,
						() -> minecraft.setScreen(new DiscordScreen(this, this, false)));
			}
			case PENDING -> {
				// PENDING is picked only when application() is non-null, so app is set here as
				// long as the cache matches what init saw.
				var app = CommunityApi.cached().application();
				AccountUi.drawWrapped(g, font, tr("feed.apply.pending", app.name()), x, bodyTop() + 4, w, RetroUi.FG);
				closeButton(g, by, mouseX, mouseY);
			}
			case OWNER -> {
				AccountUi.drawWrapped(g, font, tr("feed.apply.has_community"), x, bodyTop() + 4, w, RetroUi.FG);
				closeButton(g, by, mouseX, mouseY);
			}
			case SENT -> {
				AccountUi.drawWrapped(g, font, tr("feed.apply.sent"), x, bodyTop() + 4, w, AccountUi.GREEN);
				closeButton(g, by, mouseX, mouseY);
			}
		}
	}

	private void closeButton(GuiGraphicsExtractor g, int by, int mouseX, int mouseY) {
		String ok = tr("feed.apply.close");
		int bw = buttonWidth(ok);
		button(g, ok, px + pw - PAD - bw, by, bw, BTN_H, RetroUi.FG, false, mouseX, mouseY, this::onClose);
	}

	/**
	 * Names under 3 characters after trimming are refused before any request. Every field is
	 * trimmed before sending.
	 */
	private void submit() {
		if (busy) return;
		String n = name.getValue().trim();
		if (n.length() < 3) {
			setStatus(Component.translatable("feed.community.error.bad_name"), RetroUi.ERROR);
			return;
		}
		// busy blocks repeat submits until the reply arrives. Clearing discordUrl and the status
		// hides the last failure's button and message.
		busy = true;
		discordUrl = null;
		setStatus(null, RetroUi.ERROR);
		CommunityApi.apply(n, description.getValue().trim(), about.getValue().trim(), links.getValue().trim())
				.whenComplete((app, ex) -> minecraft.execute(() -> {
					busy = false;
					if (ex != null) {
						var e = CommunityApi.error(ex);
						// For not_in_guild, a non-null discordUrl in the error's extra data wins.
						// Otherwise the URL from UpdateChecker is used.
						if ("not_in_guild".equals(e.code)) {
							String u = e.extra.has("discordUrl") && !e.extra.get("discordUrl").isJsonNull()
									? e.extra.get("discordUrl").getAsString() : null;
							discordUrl = u != null ? u : UpdateChecker.discordUrl();
						}
						setStatus(CommunityApi.describe(ex), RetroUi.ERROR);
						return;
					}
					// SENT is set and keep is emptied before rebuildWidgets. That way init's
					// pickMode keeps SENT, and any later form starts blank.
					mode = Mode.SENT;
					keep = new String[] {"", "", "", ""};
					parent.loadCommunities(); // refresh the parent's community list
					rebuildWidgets();
				}));
	}
}
