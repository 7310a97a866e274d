// Stand-in of the game client: asks before opening a link ("Yes" opens it; every answer returns to the last screen).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    private ConfirmLinkScreen(Screen lastScreen, String url) {
        // The game builds its texts from translation keys; this stub uses fixed English literals
        // here and on the buttons.
        super(Component.literal("Do you want to open the following website?"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    @Override
    protected void init() {
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> {
            Util.getPlatform().openUri(url);
            onClose();
        }).bounds(width / 2 - 155, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Copy to Clipboard"), b -> {
            minecraft.keyboardHandler.setClipboard(url);
            onClose();
        }).bounds(width / 2 - 50, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> onClose()).bounds(width / 2 + 55, y, 100, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, title, (width - font.width(title)) / 2, 70, 0xFFFFFFFF, true);
        g.text(font, url, (width - font.width(url)) / 2, 90, 0xFFFFFF55, true);
    }
}
