package com.zalvovel.client.account;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The signed-in account's key and last known account, in one JSON file beside the other
 * settings files. Only {@link AccountManager} touches it.
 */
public final class AccountStore {

	private static final Gson GSON = new Gson();

	private final Path file;

	/** What is remembered of one session. */
	public static final class Data {
		public String key;
		public AccountApi.Account account;
	}

	public AccountStore(Path file) {
		this.file = file;
	}

	public static Path defaultFile(Path gameDir) {
		return gameDir.resolve("config").resolve("feed-account.json");
	}

	/** The stored session, or null when there is none; throws only when the file can't be read. */
	public Data load() throws Exception {
		if (!Files.isRegularFile(file)) return null;
		Data d = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
		// A file without a key holds no session.
		return d == null || d.key == null || d.key.isEmpty() ? null : d;
	}

	public void save(Data d) throws Exception {
		Files.createDirectories(file.getParent());
		// Written beside the target and moved over it, so the file is only ever replaced whole.
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(temp, GSON.toJson(d), StandardCharsets.UTF_8);
		try {
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public void clear() throws Exception {
		Files.deleteIfExists(file);
	}
}
