// Stand-in for the host's BuiltInRegistries: the built-in registries the mod names, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>("air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>("air", Registries.ITEM));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>("pig", Registries.ENTITY_TYPE));
    public static final Registry<Object> RECIPE_SERIALIZER = add(new MappedRegistry<>(Registries.RECIPE_SERIALIZER));

    static {
        // Fills the registries: the world stand-in's kinds register themselves when first loaded.
        Object[] bootstrap = {net.minecraft.world.level.block.Blocks.AIR, net.minecraft.world.item.Items.AIR,
                EntityType.PLAYER, net.minecraft.world.item.crafting.ShapelessRecipe.SERIALIZER};
    }

    private BuiltInRegistries() {
    }

    /**
     * These registries are never frozen, so later registrations still work, while the game freezes
     * its built-in registries after bootstrap and rejects new entries.
     */
    private static <R extends Registry<?>> R add(R registry) {
        ((MappedRegistry<Registry<?>>) REGISTRY).register(ResourceKey.create(REGISTRY.key(), registry.key().identifier()), registry);
        return registry;
    }
}
