package com.zalvovel.client;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The one HTTP client of the mod: API calls, avatars and post images. */
public final class FeedHttp {
    private static final AtomicInteger THREADS = new AtomicInteger();

    /**
     * Follows redirects, since avatars and images come from other hosts. Its threads are daemons,
     * so they never keep the game from exiting.
     */
    public static final HttpClient CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .executor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MineFeed-http-" + THREADS.incrementAndGet());
            t.setDaemon(true);
            return t;
        }))
        .build();

    private FeedHttp() {}
}
