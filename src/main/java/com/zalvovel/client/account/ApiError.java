package com.zalvovel.client.account;

import com.google.gson.JsonObject;

/**
 * A failed account call, flattened from whatever went wrong.
 *
 * <p>{@link #code} is the server's machine code ({@code bad_code},
 * {@code tag_taken}, …) — branch on it in UI logic rather than on the free-text
 * {@link #getMessage()}. Extra context the server attaches (a cooldown's end
 * date, a ban's reason …) rides in {@link #extra}.
 */
public class ApiError extends Exception {

	/** HTTP status, or 0 for a transport failure. */
	public final int status;

	/** Server code; {@code "network"} for transport failures, never null. */
	public final String code;

	/** Extra fields the server attached. Never null. */
	public final JsonObject extra;

	public ApiError(int status, String code, String message, JsonObject extra) {
		super(message);
		this.status = status;
		// A null code becomes "", because a switch on a null String throws.
		this.code = code == null ? "" : code;
		this.extra = extra == null ? new JsonObject() : extra;
	}

	public ApiError(Throwable cause) {
		// The message is the cause's class name, e.g. "ConnectException", or "network" when there
		// is no cause.
		super(cause == null ? "network" : cause.getClass().getSimpleName(), cause);
		this.status = 0;
		this.code = "network";
		this.extra = new JsonObject();
	}

	public boolean isNetwork() {
		// True for any error built with status 0, including the status constructor.
		return status == 0;
	}

	/** The calling account's key is no longer valid (HTTP 401). */
	public boolean isBadKey() {
		return status == 401;
	}

	/** An optional numeric extra ({@code until}, {@code canChangeTagAt} …), or null. */
	public Long longExtra(String name) {
		try {
			// A value that is not a number, e.g. "soon", makes getAsLong throw and yields null.
			return extra.has(name) && !extra.get(name).isJsonNull() ? extra.get(name).getAsLong() : null;
		} catch (Exception e) {
			return null;
		}
	}
}
