package com.zalvovel.client.screen;

import com.zalvovel.client.account.ApiError;
import com.zalvovel.client.account.TagRules;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Small styling helpers shared by the account flow screens: username rule
 * messages, server error codes and date formatting live here in one place.
 */
public final class AccountUi {

	/** Height of a single-line field frame. */
	public static final int FIELD_H = 16;

	/** Success colour. */
	public static int GREEN = 0xFF55FF55;

	/**
	 * The zone is taken once when the class loads; a later change of the system timezone is not
	 * picked up.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

	private AccountUi() {
	}

	/** Rendered in the viewer's own timezone. */
	public static String date(long epochMs) {
		// Example: 0 in a UTC zone gives "01.01.1970".
		return DATE.format(Instant.ofEpochMilli(epochMs));
	}

	/** Live validation text for the username field, empty when the tag is fine. */
	public static Component problem(TagRules.Problem p) {
		// No default branch, so a new Problem constant without a case here fails to compile.
		return switch (p) {
			case LENGTH -> Component.translatable("feed.account.tag.length");
			case CHARS -> Component.translatable("feed.account.tag.chars");
			case DOUBLE_DOT -> Component.translatable("feed.account.tag.double_dot");
			case RESERVED -> Component.translatable("feed.account.tag.reserved");
			case NONE -> Component.empty();
		};
	}

	/**
	 * User-facing text for every server error code. Cooldowns carry their end
	 * date, bans their end date and their reason. Unknowns fall back to the
	 * server's own message, or the HTTP status when there is none.
	 */
	public static Component describe(ApiError e) {
		// code is never null, so this switch cannot throw.
		return switch (e.code) {
			case "bad_code" -> Component.translatable("feed.account.error.bad_code");
			case "bad_nick" -> Component.translatable("feed.account.error.bad_nick");
			case "tag_taken" -> Component.translatable("feed.account.tag.taken");
			case "tag_protected" -> Component.translatable("feed.account.tag.protected");
			case "tag_cooldown" -> {
				// A missing or non-numeric end date both fall back to the generic text.
				Long at = e.longExtra("canChangeTagAt");
				yield at == null ? Component.translatable("feed.account.tag.cooldown_generic")
						: Component.translatable("feed.account.tag.cooldown", date(at));
			}
			case "banned" -> {
				Long until = e.longExtra("until");
				// No end date means an open-ended ban.
				Component base = until == null ? Component.translatable("feed.account.error.banned_forever")
						: Component.translatable("feed.account.error.banned_until", date(until));
				// Only a primitive reason is shown; an object or array is ignored, and a numeric
				// one is shown as its text.
				String reason = e.extra.has("reason") && e.extra.get("reason").isJsonPrimitive()
						? e.extra.get("reason").getAsString() : null;
				yield reason == null || reason.isBlank() ? base
                        : Component.translatable("feed.account.error.banned_reason", base, reason);
			}
			// Chosen by code only; isBadKey looks at the status, so these texts do not sign anyone
			// out.
			case "bad_auth", "no_auth" -> Component.translatable("feed.account.error.session_lost");
			case "discord_off" -> Component.translatable("feed.account.discord.err.off");
			case "expired", "flow_not_found" -> Component.translatable("feed.account.discord.err.expired");
			case "not_linked" -> Component.translatable("feed.account.discord.err.not_linked");
			case "denied" -> Component.translatable("feed.account.discord.err.denied");
			case "discord_taken" -> Component.translatable("feed.account.discord.err.taken");
			case "discord_failed" -> Component.translatable("feed.account.discord.err.failed");
			case "need_18" -> Component.translatable("feed.nsfw.need");
			case "community_not_18" -> Component.translatable("feed.nsfw.community_not_18");
			case "nsfw_locked" -> Component.translatable("feed.nsfw.locked");
			case "nsfw_off" -> Component.translatable("feed.nsfw.off");
			case "rate_limited" -> Component.translatable("feed.account.error.rate_limited");
			case "network" -> Component.translatable("feed.screen.error.network");
			default -> {
				String m = e.getMessage();
				// Transport failures never get here, since their code is "network".
				yield m == null || m.isBlank() ? Component.translatable("feed.account.error.http", e.status) : Component.literal(m);
			}
		};
	}

	/** A borderless vanilla {@link EditBox} placed inside a {@link #FIELD_H} frame. */
	public static EditBox field(Font font, int x, int y, int w, int maxLen, Component hint) {
		// The box is inset 4 px on each side of the frame: w 200 gives a 192 px box at x + 4.
		// drawField undoes this inset, so both must change together.
		EditBox box = new EditBox(font, x + 4, y + 4, w - 8, 10, hint);
		box.setBordered(false);
		box.setMaxLength(maxLen);
		box.setTextColor(RetroUi.FG);
		// withColor takes a 24-bit RGB value, so the alpha byte is masked off.
		box.setHint(hint.copy().withColor(RetroUi.GRAY & 0xFFFFFF));
		return box;
	}

	/** {@link #field} that strips what {@link TagRules} forbids while typing. */
	public static EditBox tagField(Font font, int x, int y, int w, Component hint) {
		EditBox box = new EditBox(font, x + 4, y + 4, w - 8, 10, hint) {
			@Override
			public void insertText(String text) {
				// Always folded: a pasted "@Name" must land in the stored form,
				// since the validator runs on what is here.
				String clean = text.replace("@", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.]", "");
				super.insertText(clean);
			}
		};
		box.setBordered(false);
		// The limit matches TagRules.MAX, so the field cannot hold more than check accepts.
		box.setMaxLength(TagRules.MAX);
		box.setTextColor(RetroUi.FG);
		box.setHint(hint.copy().withColor(RetroUi.GRAY & 0xFFFFFF));
		return box;
	}

	/** The fill and outline drawn beneath a {@link #field} box. */
	public static void drawField(GuiGraphicsExtractor g, EditBox box) {
		// The reverse of the 4 px inset used by field and tagField.
		int x = box.getX() - 4, y = box.getY() - 4, w = box.getWidth() + 8;
		boolean focused = box.isFocused();
		g.fill(x, y, x + w, y + FIELD_H, focused ? RetroUi.HOVER_BG : RetroUi.BG);
		// An inactive field is drawn with the shadow outline even when focused.
		g.outline(x, y, w, FIELD_H, !box.isActive() ? RetroUi.SHADOW : focused ? RetroUi.ACCENT : RetroUi.GRAY);
	}

	public static void drawLabel(GuiGraphicsExtractor g, Font font, Component text, int x, int y) {
		g.text(font, text, x, y, RetroUi.GRAY, false);
	}

	/** Word-wrap {@code text} to {@code w} pixels and draw it; returns the y below the last line. */
	public static int drawWrapped(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w, int color) {
		for (String line : RetroUi.wrap(font, text, w)) {
			g.text(font, line, x, y, color, false);
			// The line pitch is the font height plus 1; wrappedHeight uses the same pitch, so the
			// two must change together.
			y += font.lineHeight + 1;
		}
		return y;
	}

	public static int wrappedHeight(Font font, String text, int w) {
		// Example: 3 wrapped lines with a 9 px font give 3 * 10 = 30.
		return RetroUi.wrap(font, text, w).size() * (font.lineHeight + 1);
	}
}
