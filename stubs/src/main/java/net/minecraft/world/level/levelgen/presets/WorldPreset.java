// Stand-in for the host's WorldPreset: a named kind of new world, written from the mod's calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final ChunkGenerator overworld;

    public WorldPreset(ChunkGenerator overworld) {
        this.overworld = overworld;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(overworld);
    }
}
