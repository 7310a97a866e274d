// Stand-in of the game client: the creative inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<LocalPlayer> {
    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(player, Component.literal("Creative Inventory"));
        imageWidth = 195;
        imageHeight = 136;
    }
}
