// Stand-in of the game client: the keyboard (key presses and typed characters, routed as the game does) and the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import feedstub.game.Console;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        clipboard = text;
        Console.emit("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }

    /**
     * Stand-in: a key press. With a screen open: NeoForge's ScreenEvent.KeyPressed.Pre, then (unless cancelled) the
     * screen. With none: the key mappings bound to the key get a click, E opens the inventory in a world, then
     * NeoForge's InputEvent.Key.
     */
    public void keyPress(int key, int modifiers) {
        KeyEvent event = new KeyEvent(key, 0, modifiers);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled()) screen.keyPressed(event);
            return;
        }
        KeyMapping.click(key);
        if (key == InputConstants.KEY_E && minecraft.player != null) {
            minecraft.setScreen(minecraft.player.isCreative()
                    ? new CreativeModeInventoryScreen(minecraft.player) : new InventoryScreen(minecraft.player));
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 1, modifiers));
    }

    /** Stand-in: a typed character goes to the open screen. */
    public void charTyped(int codepoint, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped(new CharacterEvent(codepoint, modifiers));
    }
}
