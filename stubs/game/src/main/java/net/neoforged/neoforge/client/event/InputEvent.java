// Stand-in of NeoForge: keyboard and mouse input events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /** A key pressed with no screen open (after the key mappings had it). */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        /** 1 = press, 0 = release. */
        public int getAction() {
            return action;
        }

        /** Before the press or release reaches the screen; cancelled, it goes no further. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) {
                super(button, action, modifiers);
            }
        }
    }
}
