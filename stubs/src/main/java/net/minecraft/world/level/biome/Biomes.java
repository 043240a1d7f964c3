// Stand-in for the host's Biomes: keys of the built-in biomes, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biomes {
    public static final ResourceKey<Biome> THE_VOID =
            ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("the_void"));
}
