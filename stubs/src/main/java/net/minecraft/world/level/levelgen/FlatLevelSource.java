// Stand-in for the host's FlatLevelSource: a generator of flat layers, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }
}
