// Stand-in for the host's FlatLevelGeneratorSettings: a flat world's layers and biome, written from the mod's calls.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public record FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome,
        List<FlatLayerInfo> layers) {
    /** The flat preset's ground from the bottom up: bedrock, two dirt, grass. */
    public static List<FlatLayerInfo> defaultLayers() {
        return List.of(new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(2, Blocks.DIRT),
                new FlatLayerInfo(1, Blocks.GRASS_BLOCK));
    }
}
