// Stand-in of the game client: the death screen (cause of death; Respawn, Title Screen).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    /** {@code causeOfDeath} may be null. */
    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.literal(hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void init() {
        // The game keeps these buttons inactive for the first 20 ticks; this stub enables them at
        // once.
        addRenderableWidget(Button.builder(Component.literal("Respawn"), b -> minecraft.respawn())
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Title Screen"), b -> minecraft.disconnect())
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x90601010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.pose().pushMatrix();
        g.pose().scale(2.0F, 2.0F);
        g.text(font, title, (width / 2 - font.width(title)) / 2, 30, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        if (causeOfDeath != null) g.text(font, causeOfDeath, (width - font.width(causeOfDeath)) / 2, 85, 0xFFFFFFFF, true);
    }
}
