// Stand-in of the game client: the title screen ("Singleplayer" enters the world, as /join does).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        // The game's button opens the world list; this stub joins a world at once.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> minecraft.joinWorld())
                .bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, title, (width - font.width(title)) / 2, height / 4, 0xFFFFFFFF, true);
    }
}
