package com.zalvovel.client.account;

import com.zalvovel.Feed;
import com.zalvovel.client.FeedHttp;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Owns the local Feed account and mediates between it and the UI.
 *
 * <ul>
 *   <li>A single session is remembered in {@link AccountStore}.</li>
 *   <li>A stored session is only dropped on an explicit {@code 401}; other
 *       failures leave it in place.</li>
 *   <li>The skin is re-synced on sign-in and on account refresh.</li>
 * </ul>
 */
public final class AccountManager {

	/**
	 * Eager singleton. Creating it reads the Minecraft game directory for the store path and
	 * installs the language supplier, so it must not be touched before the client exists.
	 */
	public static final AccountManager INSTANCE = new AccountManager();

	private final AccountStore store = new AccountStore(AccountStore.defaultFile(Minecraft.getInstance().gameDirectory.toPath()));
	/**
	 * The key is passed as a method reference, so every request reads the key current at call time
	 * and sign-in or sign-out needs no new api object.
	 */
	private final AccountApi api = new AccountApi(FeedHttp.CLIENT, AccountApi.baseFromEnvironment(), clientVersion(), this::key);

	private volatile AccountStore.Data data;
	private volatile boolean loaded;

	/** Auto-refresh already ran (or a fresh sign-in made it unnecessary) this session. */
	private volatile boolean refreshedThisSession;

	/** Set when the session turned out dead and has not been acknowledged yet. */
	private volatile boolean sessionLost;

	private AccountManager() {
		// Server responses follow the game language.
		AccountApi.language = () -> {
			// A failure here yields null instead of breaking the request being built.
			try {
				return Minecraft.getInstance().getLanguageManager().getSelected();
			} catch (RuntimeException e) {
				return null;
			}
		};
	}

	/** The version this client reports to the server. */
	public static String clientVersion() {
		return Feed.clientVersion();
	}

	public AccountApi api() {
		return api;
	}

	/**
	 * Synchronized so concurrent first callers read the file only once.
	 */
	private synchronized void ensureLoaded() {
		if (loaded) return;
		// Set before reading, so a failing read is not retried on every call; an unreadable file
		// counts as signed out for the rest of the session.
		loaded = true;
		try {
			data = store.load();
		} catch (Exception e) {
			Feed.LOG.warn("MineFeed: could not read account file ({})", e.getClass().getSimpleName());
			data = null;
		}
	}

	/** Stored account key, or null when signed out. */
	private String key() {
		ensureLoaded();
		// One read of the volatile field, so the null check and the key come from the same object.
		AccountStore.Data d = data;
		return d == null ? null : d.key;
	}

	public boolean hasAccount() {
		ensureLoaded();
		return data != null;
	}

	/** Cached account object, or null. */
	public AccountApi.Account account() {
		ensureLoaded();
		AccountStore.Data d = data;
		return d == null ? null : d.account;
	}

	/** True once when the previous session was discovered to be dead; read to show a toast. */
	public boolean consumeSessionLost() {
		// Clearing on read shows the toast once per loss.
		boolean lost = sessionLost;
		sessionLost = false;
		return lost;
	}

	// ── sign in / out ────────────────────────────────────────────────────

	public void signIn(AccountApi.Session session) {
		AccountStore.Data d = new AccountStore.Data();
		d.key = session.key();
		d.account = session.account();
		data = d;
		// Marks the state as loaded so a later ensureLoaded cannot replace this session with the
		// file's older contents.
		loaded = true;
		// A fresh sign-in already carries the current account, so the auto refresh is skipped.
		refreshedThisSession = true;
		sessionLost = false;
		persist();
		syncSkin(session.account());
	}

	/** Send the game profile's id as the skin when the account holds something else. */
	private void syncSkin(AccountApi.Account acc) {
		User user = Minecraft.getInstance().getUser();
		// Only act for an online game profile.
		if (acc == null || user.getXuid().isEmpty() || user.getProfileId() == null) return;
		// Dashes are dropped to match the stored skin form: 8-4-4-4-12 hex groups become 32
		// characters.
		String uuid = user.getProfileId().toString().replace("-", "");
		if (uuid.equals(acc.skin())) return;
		// Failures are ignored here, but thenOnMain has already run handleError, so a 401 still
		// signs out.
		thenOnMain(api.setSkin(uuid), this::updateAccount, e -> {
		});
	}

	/** Replace the cached account and save it; ignored when signed out or given null. */
	public void updateAccount(AccountApi.Account account) {
		AccountStore.Data d = data;
		if (d == null || account == null) return;
		d.account = account;
		persist();
	}

	/** Drop the local session and delete the account file. */
	public void signOutLocal() {
		data = null;
		// Stays loaded even if deleting the file fails, so memory remains signed out and the
		// leftover file is not read back this session.
		loaded = true;
		try {
			store.clear();
		} catch (Exception e) {
			Feed.LOG.warn("MineFeed: could not delete account file ({})", e.getClass().getSimpleName());
		}
	}

	// ── auto refresh ─────────────────────────────────────────────────────

	/**
	 * Refresh the account once per session when one exists. A failure goes
	 * through {@link #handleError}, so only a {@code 401} clears the session.
	 */
	public void refreshOnce() {
		if (refreshedThisSession || !hasAccount()) return;
		// Set before the request, so a second call while it is in flight sends nothing and a
		// failure is not retried this session.
		refreshedThisSession = true;
		// The result is handled on the client thread because it updates cached state and shows a
		// toast.
		api.me().whenComplete((acc, ex) -> Minecraft.getInstance().execute(() -> {
			if (ex == null) {
				updateAccount(acc);
				syncSkin(acc);
				// The tag was lost while the user was away; tell them.
				if (acc.lostTag() != null) {
					SystemToast.addOrUpdate(Minecraft.getInstance().getToastManager(),
							SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
							Component.translatable("feed.account.lost_tag.toast_title"),
							Component.translatable("feed.account.lost_tag.toast", "@" + acc.lostTag()));
				}
				return;
			}
			handleError(AccountApi.unwrap(ex));
		}));
	}

	/**
	 * Interpret a failed call against the remembered session. Returns true when
	 * the error killed the session (the file has already been cleared).
	 */
	public boolean handleError(ApiError e) {
		// A 401 with no stored session does not raise sessionLost.
		if (e.isBadKey() && hasAccount()) {
			signOutLocal();
			sessionLost = true;
			return true;
		}
		return false;
	}

	// ── internals ────────────────────────────────────────────────────────

	private void persist() {
		AccountStore.Data d = data;
		// Signed out means nothing to write; the file is only removed through signOutLocal.
		if (d == null) return;
		try {
			store.save(d);
		} catch (Exception e) {
			Feed.LOG.warn("MineFeed: could not save account file ({})", e.getClass().getSimpleName());
		}
	}

	/**
	 * Run the callbacks on the client thread. Failures are unwrapped to an
	 * {@link ApiError} and checked against the session before {@code fail} sees them.
	 */
	public static <T> void thenOnMain(CompletableFuture<T> future, Consumer<T> ok, Consumer<ApiError> fail) {
		future.whenComplete((v, ex) -> Minecraft.getInstance().execute(() -> {
			if (ex == null) {
				ok.accept(v);
				return;
			}
			ApiError err = AccountApi.unwrap(ex);
			// The session is checked first, so when fail runs after a 401 the account is already
			// cleared.
			INSTANCE.handleError(err);
			fail.accept(err);
		}));
	}
}
