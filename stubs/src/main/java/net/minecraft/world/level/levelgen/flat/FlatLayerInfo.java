// Stand-in for the host's FlatLayerInfo: one layer of a flat world, written from the mod's calls.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public record FlatLayerInfo(int height, Block block) {
}
