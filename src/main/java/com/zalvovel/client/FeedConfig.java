/*
 * Holds the client settings in one JSON object backed by config/feed-fabric.json under the game
 * directory. When a getter finds its key missing or unreadable, it writes the default into that
 * object. load() calls every getter once to fill such gaps and then saves, so the file ends up
 * listing each setting. Integer settings are clamped on read, but the clamped value is not written
 * back. Before load() runs, getters read from an empty object and return defaults.
 */
package com.zalvovel.client;

import com.zalvovel.Feed;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class FeedConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This path is resolved during class initialization, so Minecraft.getInstance() must already
     * return the client when FeedConfig is first used.
     */
    private static final Path FILE = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("feed-fabric.json");
    /**
     * Shared mutable state for all getters: load() replaces it as a whole, and getters add their
     * defaults to it as they run.
     */
    private static JsonObject values = new JsonObject();

    public static void load() {
        try {
            if (Files.exists(FILE)) {
                JsonObject read = GSON.fromJson(Files.readString(FILE), JsonObject.class);
                // Gson returns null for a blank file, and in that case the current object is kept.
                if (read != null) values = read;
            }
            // These calls are made only for their side effect of writing defaults for missing or
            // invalid keys before save().
            showInventoryButton(); theme(); inventoryButtonOffsetX(); inventoryButtonOffsetY();
            deathHookEnabled(); toastNotificationsEnabled(); advancementGgEnabled();
            chatNotificationsEnabled(); notificationSoundEnabled(); notificationSoundVolume();
            notificationIntervalSeconds(); toastDurationSeconds(); maxVisibleToasts();
            toastOnLeft(); toastOffsetX(); toastOffsetY(); toastTitleTemplate(); toastBodyTemplate();
            chatTemplate(); deathTemplate(); advancementTemplate();
            save();
        } catch (Exception exception) {
            // A read or parse failure is only logged and leaves values unchanged, so later getters
            // still fall back to defaults.
            Feed.LOG.warn("Unable to load MineFeed Fabric settings", exception);
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(values));
        } catch (Exception exception) {
            Feed.LOG.warn("Unable to save MineFeed Fabric settings", exception);
        }
    }

    private static boolean bool(String key, boolean fallback) {
        try {
            // If the key is absent or getAsBoolean throws, the fallback is stored and returned
            // instead.
            if (values.has(key)) return values.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
        }
        values.addProperty(key, fallback);
        return fallback;
    }

    private static int integer(String key, int fallback, int min, int max) {
        try {
            // The stored value is clamped into [min, max]: for notificationSoundVolume, 150 gives
            // 100 and -5 gives 0, while a non-numeric string throws and falls through to the
            // default.
            if (values.has(key)) return Math.max(min, Math.min(max, values.get(key).getAsInt()));
        } catch (RuntimeException ignored) {
        }
        values.addProperty(key, fallback);
        return fallback;
    }

    private static String string(String key, String fallback) {
        try {
            if (values.has(key)) return values.get(key).getAsString();
        } catch (RuntimeException ignored) {
        }
        values.addProperty(key, fallback);
        return fallback;
    }

    public static boolean showInventoryButton() { return bool("showInventoryButton", true); }
    public static String theme() { return string("theme", "dark"); }
    /**
     * Unlike the getters, this saves immediately and stores the id as given.
     */
    public static void setTheme(String id) { values.addProperty("theme", id); save(); }
    public static int inventoryButtonOffsetX() { return integer("inventoryButtonOffsetX", 0, -80, 80); }
    public static int inventoryButtonOffsetY() { return integer("inventoryButtonOffsetY", 0, -80, 160); }

    public static boolean deathHookEnabled() { return bool("enableDeathHook", true); }
    public static boolean toastNotificationsEnabled() { return bool("enableToastNotifications", true); }
    public static boolean advancementGgEnabled() { return bool("enableAdvancementGg", false); }
    public static boolean chatNotificationsEnabled() { return bool("enableChatNotifications", false); }
    public static boolean notificationSoundEnabled() { return bool("enableNotificationSound", false); }
    public static int notificationSoundVolume() { return integer("notificationSoundVolume", 50, 0, 100); }
    public static int notificationIntervalSeconds() { return integer("notificationIntervalSeconds", 45, 15, 300); }
    public static int toastDurationSeconds() { return integer("toastDurationSeconds", 8, 1, 30); }
    public static int maxVisibleToasts() { return integer("maxVisibleToasts", 3, 1, 5); }
    public static boolean toastOnLeft() { return bool("toastOnLeft", false); }
    public static int toastOffsetX() { return integer("toastOffsetX", 8, 0, 200); }
    public static int toastOffsetY() { return integer("toastOffsetY", 8, 0, 200); }
    /**
     * Template defaults use brace placeholders such as {author} and {message}; this class only
     * stores them as strings and never expands them.
     */
    public static String toastTitleTemplate() { return string("toastTitleTemplate", "→ «{post}»"); }
    public static String toastBodyTemplate() { return string("toastBodyTemplate", "{author}: {message}"); }
    public static String chatTemplate() { return string("chatTemplate", "[MineFeed] {author}: {message}"); }
    public static String deathTemplate() { return string("deathTemplate", "{message} {coords}"); }
    public static String advancementTemplate() { return string("advancementTemplate", "{advancement}"); }

    private FeedConfig() {
    }
}
