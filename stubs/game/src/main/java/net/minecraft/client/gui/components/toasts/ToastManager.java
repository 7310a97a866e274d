// Stand-in of the game client: the toasts shown at the top right (printed by the console).
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToastManager {
    private final List<SystemToast> toasts = new CopyOnWriteArrayList<>();

    /** Stand-in: the toasts still on display. */
    public List<SystemToast> toasts() {
        toasts.removeIf(t -> System.currentTimeMillis() - t.shownAt > t.id.displayTime);
        return toasts;
    }

    void add(SystemToast toast) {
        toasts.add(toast);
    }
}
