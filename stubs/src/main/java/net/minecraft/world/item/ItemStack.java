// Stand-in for the host's ItemStack: an item and a count, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity entity) {
        // Entity ignored; Minecraft passes it to the item.
        return getItem().getUseDuration(this);
    }

    /** Same item and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        // Ignores components; Minecraft's also compares them.
        return a == b || a.getItem() == b.getItem() && a.getCount() == b.getCount();
    }
}
