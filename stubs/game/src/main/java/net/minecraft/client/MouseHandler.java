// Stand-in of the game client: the mouse (position in window pixels; every press and release goes through onButton).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private static final long WINDOW = 1L;

    private final Minecraft minecraft;
    private double xpos = -1;
    private double ypos = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Stand-in: moves the mouse to a point given in GUI units. */
    public void moveTo(double guiX, double guiY) {
        xpos = guiX * minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        ypos = guiY * minecraft.getWindow().getScreenHeight() / minecraft.getWindow().getGuiScaledHeight();
    }

    /** Stand-in: the mouse position in GUI units. */
    public double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    public double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    /** Stand-in: a click at a point in GUI units: the button pressed, then released. */
    public void click(double guiX, double guiY, int button) {
        moveTo(guiX, guiY);
        MouseButtonInfo info = new MouseButtonInfo(button, 0);
        onButton(WINDOW, info, 1);
        onButton(WINDOW, info, 0);
    }

    /** Stand-in: the wheel at a point in GUI units (positive = up). */
    public void scroll(double guiX, double guiY, double amount) {
        moveTo(guiX, guiY);
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(guiX, guiY, 0, amount);
    }

    /** A press (action 1) or release (0): NeoForge's InputEvent.MouseButton.Pre (cancellable), then the open screen. */
    private void onButton(long window, MouseButtonInfo info, int action) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(info.button(), action, info.modifiers())).isCanceled()) return;
        Screen screen = minecraft.screen;
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), info);
        if (action == 1) screen.mouseClicked(event, false);
        else screen.mouseReleased(event);
    }
}
