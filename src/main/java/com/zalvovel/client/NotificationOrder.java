package com.zalvovel.client;

/**
 * Order of notification ids. Ids are decimal strings, so they are compared as numbers: "9" comes
 * before "12".
 */
public final class NotificationOrder {
    private NotificationOrder() {}

    /**
     * Null and blank ids sort lowest, then numeric ids by value (any length, no overflow), then
     * any other id by its text.
     */
    public static int compare(String a, String b) {
        boolean noA = a == null || a.isBlank(), noB = b == null || b.isBlank();
        if (noA || noB) return noA == noB ? 0 : noA ? -1 : 1;
        String x = a.trim(), y = b.trim();
        boolean numA = x.matches("[0-9]+"), numB = y.matches("[0-9]+");
        if (numA != numB) return numA ? -1 : 1;
        if (numA) {
            // "007" and "7" are the same id; after the leading zeros, the longer number is larger.
            x = x.replaceFirst("^0+(?=.)", "");
            y = y.replaceFirst("^0+(?=.)", "");
            if (x.length() != y.length()) return Integer.compare(x.length(), y.length());
        }
        return x.compareTo(y);
    }

    /** The cursor to start from: the server's latest id, or "0" when it sent none. */
    public static String initialCursor(String latest) {
        // A null cursor would bootstrap again on every load, so an empty inbox still gets one.
        return latest == null || latest.isBlank() ? "0" : latest.trim();
    }
}
