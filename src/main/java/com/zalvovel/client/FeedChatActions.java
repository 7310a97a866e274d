/*
 * Parses local chat command text into an Action: the second word must be a post id of 1 to 25
 * digits, "open" takes nothing else, and "reply" needs non-blank text of at most 300 characters,
 * which is trimmed. Any other input gives null.
 */
package com.zalvovel.client;

/** Parses local chat actions: "open <id>" and "reply <id> <text>". */
public final class FeedChatActions {
    public static final String COMMAND = "/minefeed_local";
    private FeedChatActions() {}
    public record Action(String kind, String postId, String text) {}

    public static boolean validPostId(String id) {
        return id != null && id.matches("[0-9]{1,25}");
    }

    public static Action parse(String command) {
        if (command == null) return null;
        // The limit of 3 keeps a reply's spaces, e.g. "reply 42 hi there" splits into reply, 42
        // and "hi there".
        String[] parts = command.trim().split("\\s+", 3);
        if (parts.length < 2 || !validPostId(parts[1])) return null;
        return switch (parts[0]) {
            case "open" -> parts.length == 2 ? new Action("open", parts[1], "") : null;
            case "reply" -> parts.length == 3 && !parts[2].isBlank() && parts[2].length() <= 300
                ? new Action("reply", parts[1], parts[2].trim()) : null;
            default -> null;
        };
    }
}
