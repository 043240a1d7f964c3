// Stand-in for the host's Items: the item kinds the mod names, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Items {
    public static final Item AIR = register("air");
    public static final Item STICK = register("stick");

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name),
                new Item(ItemUseAnimation.NONE, 0));
    }
}
