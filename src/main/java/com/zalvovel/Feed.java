package com.zalvovel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared by both loaders: the mod's logger and its own version. */
public final class Feed {

    public static final Logger LOG = LoggerFactory.getLogger("feed");

    /**
     * Read once from the mod's own metadata, which ships in the same jar on both loaders, so it
     * needs no loader and is ready before AccountManager builds its connection.
     */
    private static final String VERSION = readVersion();

    private Feed() {}

    /** The mod's version as a plain dotted version, compared with the server's minClient. */
    public static String clientVersion() {
        return VERSION;
    }

    private static String readVersion() {
        try (InputStream in = Feed.class.getResourceAsStream("/fabric.mod.json")) {
            // Without the metadata the version is unknown, so it counts as the oldest one.
            if (in == null) return "0.0.0";
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return o.get("version").getAsString();
        } catch (Exception e) {
            LOG.warn("MineFeed: could not read the mod version", e);
            return "0.0.0";
        }
    }
}
