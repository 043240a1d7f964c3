// Stand-in for the host's WorldDimensions: the generators of a new world's dimensions, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldDimensions(ChunkGenerator overworld) {
    public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) {
        return new WorldDimensions(generator);
    }
}
