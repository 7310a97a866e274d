// Stand-in of the game client: a named key binding; made, it is bound; each press of its key with no screen open queues a click.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** Stand-in: a press of {@code keyCode} with no screen open; every mapping bound to it gets a click. */
    public static void click(int keyCode) {
        for (KeyMapping m : ALL) {
            if (m.key == keyCode) m.clickCount++;
        }
    }

    /** True once per queued click. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
