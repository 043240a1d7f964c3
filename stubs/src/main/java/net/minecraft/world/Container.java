// Stand-in for the host's Container: an inventory of item slots, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);
}
