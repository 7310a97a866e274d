// Stand-in of the game client: a system toast (title and message); a visible toast with the same id is replaced.
package net.minecraft.client.gui.components.toasts;

import feedstub.game.Console;

import net.minecraft.network.chat.Component;

public class SystemToast {
    final SystemToastId id;
    Component title;
    Component message;
    long shownAt = System.currentTimeMillis();

    private SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Printed as {@code [toast] TITLE | MESSAGE}. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast shown = manager.toasts().stream().filter(t -> t.id == id).findFirst().orElse(null);
        if (shown == null) {
            manager.add(new SystemToast(id, title, message));
        } else {
            shown.title = title;
            shown.message = message;
            shown.shownAt = System.currentTimeMillis();
        }
        // Unlike the game, which only draws toasts, this stub also prints each added or updated
        // toast to the console.
        Console.emit("[toast] " + title.getString() + (message == null ? "" : " | " + message.getString()));
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId(10000L);

        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
