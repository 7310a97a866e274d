package com.zalvovel.client;

import com.zalvovel.client.account.ApiError;
import com.zalvovel.client.screen.AccountUi;

import net.minecraft.network.chat.Component;

/** A failed feed call, as the screens show it. */
public class FeedApiException extends RuntimeException {
    /** HTTP status, 0 for a transport failure, -1 when the call failed in some other way. */
    private final int status;
    /** The account-level error behind this one, or null. */
    private final ApiError error;

    /** A failure of the connection itself. */
    public FeedApiException(ApiError e) {
        super(e.getMessage(), e);
        this.status = e.status;
        this.error = e;
    }

    /** An HTTP error; {@code message} is shown as it is (the server's text or an already localised one). */
    public FeedApiException(int status, String message) {
        super(message);
        this.status = status;
        this.error = null;
    }

    /** Anything else: a parse error, or an {@link ApiError} that reached {@code unwrap} unwrapped. */
    public FeedApiException(Throwable cause) {
        super(cause);
        this.error = cause instanceof ApiError e ? e : null;
        this.status = error != null ? error.status : -1;
    }

    public Component userMessage() {
        // Account errors know their own codes, "network" included.
        if (error != null) return AccountUi.describe(error);
        if (status < 0) return Component.translatable("feed.screen.error.unknown");
        String m = getMessage();
        return m == null || m.isBlank() ? Component.translatable("feed.account.error.http", status)
            : Component.literal(m);
    }
}
