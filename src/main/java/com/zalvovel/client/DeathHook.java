package com.zalvovel.client;

import com.zalvovel.client.screen.ComposeScreen;
import com.zalvovel.client.screen.FeedScreen;
import com.zalvovel.client.screen.RetroButton;
import com.zalvovel.client.screen.TagText;
import com.zalvovel.data.PostType;
import com.zalvovel.mixin.DeathScreenAccessor;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Auto-RIP. When the death screen is initialised, a button is added that
 * queues a RIP draft. Clicking it does not open the editor immediately;
 * the draft is opened once the player is alive again and no screen is
 * showing (see {@link #onClientTick}).
 *
 * <p>The template is rendered when the death screen opens, so coordinates
 * and the death message are taken from that moment.
 */
public final class DeathHook {
	/** Rendered RIP draft, set when its button is clicked, opened after respawn. */
	private static String pending;

	private DeathHook() {
	}

	/** The death message, preferring the death screen's {@code getCauseOfDeath()}. */
	private static String deathMessage(final DeathScreen screen, final Minecraft mc) {
		final Component cause = ((DeathScreenAccessor) screen).feed$getCauseOfDeath();
		if (cause != null) {
			return cause.getString();
		}
		// Fallback when the death screen holds no cause.
		return mc.player.getCombatTracker().getDeathMessage().getString();
	}

	/** Adds the RIP button when a death screen is initialised. */
	public static void onScreenInit(
			final Screen current,
			final Consumer<GuiEventListener> addListener) {
		if (!FeedConfig.deathHookEnabled() || !(current instanceof final DeathScreen screen)) {
			return;
		}

		final Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			return;
		}

		final BlockPos pos = mc.player.blockPosition();
		final String coords = mc.level == null
				? ""
				: TagText.coords(
						pos.getX(),
						pos.getY(),
						pos.getZ(),
						mc.level.dimension().identifier().toString());
		// Rendered now so the coordinates and cause reflect the moment of death, not the respawn
		// point.
		final String message = MessageTemplate.render(FeedConfig.deathTemplate(), Map.of(
				"message", deathMessage(screen, mc),
				"player", mc.getUser().getName(),
				"coords", coords))
				.strip();

		// Subtracting half the 200-pixel width centres the button.
		addListener.accept(new RetroButton(
				screen.width / 2 - 100,
				screen.height / 4 + 120,
				200,
				18,
				Component.translatable("feed.screen.death.post"),
				b -> {
					pending = message;
					b.setMessage(Component.translatable("feed.screen.death.queued"));
					// Disabled after one click so the queued draft cannot be requeued from this
					// screen.
					b.active = false;
				}));
	}

	/** Opens the queued RIP editor once the player has respawned. */
	public static void onClientTick() {
		if (pending == null) {
			return;
		}
		final Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			// Without a player the client has left the world, so the draft is dropped rather than
			// opened in a later session.
			pending = null;
			return;
		}
		// While dead the death screen stays open, so waiting for no screen and a living player
		// delays the editor until after respawn.
		if (mc.screen == null && mc.player.isAlive()) {
			final String text = pending;
			// Cleared before setScreen so the draft opens only once.
			pending = null;
			mc.setScreen(new ComposeScreen(new FeedScreen(), PostType.RIP, text));
		}
	}
}
