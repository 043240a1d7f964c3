// Stand-in for the host's Item: a kind of item and how its use is shown, written from the mod's calls.
package net.minecraft.world.item;

public class Item {
    private final ItemUseAnimation useAnimation;
    private final int useDuration;

    public Item(ItemUseAnimation useAnimation, int useDuration) {
        this.useAnimation = useAnimation;
        this.useDuration = useDuration;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return useAnimation;
    }

    public int getUseDuration(ItemStack stack) {
        return useDuration;
    }
}
