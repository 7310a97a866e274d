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
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() {
            return button;
        }

        /** 1 = press, 0 = release. */
        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }

        /** Before the press or release reaches the screen; cancelled, it goes no further. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) {
                super(button, action, modifiers);
            }
        }
    }
}
