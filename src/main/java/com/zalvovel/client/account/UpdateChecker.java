package com.zalvovel.client.account;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Compares the installed client against the server's meta once per launch and
 * shows a toast when an update is available or the client is below
 * {@code minClient}.
 *
 * <p>Best-effort: an unreachable meta endpoint is not a reason to nag.
 */
public final class UpdateChecker {

	public enum State {UNKNOWN, UP_TO_DATE, UPDATE_AVAILABLE, OUTDATED}

	/**
	 * Volatile because the meta callback may run off the client thread while screens read these.
	 */
	private static volatile State state = State.UNKNOWN;
	private static volatile String latest;
	private static volatile String downloadUrl;

	/** Fallback invite when meta supplies no usable one. */
	public static final String DEFAULT_DISCORD = "https://discord.gg/EXAMPLE";
	private static volatile String discordUrl;
	private static volatile boolean started;
	private static volatile boolean toastShown;

	private UpdateChecker() {
	}

	public static State state() {
		return state;
	}

	public static String latest() {
		return latest;
	}

	public static String downloadUrl() {
		return downloadUrl;
	}

	/** Always an https URL: what the Discord button opens. */
	public static String discordUrl() {
		String u = discordUrl;
		return u != null && u.startsWith("https://") ? u : DEFAULT_DISCORD;
	}

	/** Fire-and-forget; repeated calls do nothing while a check is running or done. */
	public static void checkOnce() {
		if (started) return;
		started = true;
		// started stays true after success, so only a failed or null reply allows another check.
		AccountManager.INSTANCE.api().meta().whenComplete((m, ex) -> {
			if (ex != null || m == null) {
				// Allow a later attempt: the user may simply have been offline.
				started = false;
				return;
			}
			String current = AccountManager.clientVersion();
			// Stored as given, so latest() and downloadUrl() may return null.
			latest = m.latestClient();
			downloadUrl = m.downloadUrl();
			discordUrl = m.discordUrl();

			// The minimum check comes first: a client below both minClient and latestClient is
			// OUTDATED.
			if (m.minClient() != null && Versions.compare(current, m.minClient()) < 0) {
				state = State.OUTDATED;
			} else if (m.latestClient() != null && Versions.compare(current, m.latestClient()) < 0) {
				state = State.UPDATE_AVAILABLE;
			} else {
				state = State.UP_TO_DATE;
			}

			if (state == State.OUTDATED || state == State.UPDATE_AVAILABLE) {
				// Toasts are created on the client thread; toastShown limits them to one per
				// launch.
				Minecraft.getInstance().execute(UpdateChecker::toastOnce);
			}
		});
	}

	private static void toastOnce() {
		if (toastShown) return;
		toastShown = true;
		Minecraft mc = Minecraft.getInstance();
		SystemToast.addOrUpdate(mc.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
				Component.translatable(state == State.OUTDATED ? "feed.update.outdated" : "feed.update.title"),
				Component.translatable("feed.update.body", latest == null ? "?" : latest));
	}
}
