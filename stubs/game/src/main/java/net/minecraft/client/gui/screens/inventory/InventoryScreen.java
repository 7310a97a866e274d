// Stand-in of the game client: the survival inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen<LocalPlayer> {
    public InventoryScreen(LocalPlayer player) {
        super(player, Component.literal("Inventory"));
    }
}
