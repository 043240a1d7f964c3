// Stand-in for the host's InventoryScreen: the player's inventory, opened by the inventory key.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends AbstractContainerScreen<Player> {
    /**
     * The menu is the player itself; the game passes player.inventoryMenu.
     */
    public InventoryScreen(Player player) {
        super(player, Component.literal("Inventory"));
    }
}
