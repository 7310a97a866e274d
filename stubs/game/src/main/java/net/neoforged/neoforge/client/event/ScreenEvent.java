// Stand-in of NeoForge: screen events (Init.Post after every init; KeyPressed.Pre before a key reaches the screen).
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        /** Adds a widget to the screen (a child, drawn when it can be). */
        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen, add);
            }
        }
    }

    public abstract static class KeyInput extends ScreenEvent {
        private final KeyEvent event;

        protected KeyInput(Screen screen, KeyEvent event) {
            super(screen);
            this.event = event;
        }

        public int getKeyCode() {
            return event.key();
        }
    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, KeyEvent event) {
            super(screen, event);
        }

        /** Cancelled, the key does not reach the screen. */
        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, KeyEvent event) {
                super(screen, event);
            }
        }
    }
}
