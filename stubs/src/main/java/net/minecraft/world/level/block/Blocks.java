// Stand-in for the host's Blocks: air, the blocks the mod's own commands name and the flat ground's layers, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register(new Block("air", new VoxelShape()));
    public static final Block GOLD_BLOCK = register(new Block("gold_block", Block.FULL));
    public static final Block DIAMOND_BLOCK = register(new Block("diamond_block", Block.FULL));
    public static final Block OAK_STAIRS = register(new StairBlock("oak_stairs"));
    public static final Block RED_BED = register(new BedBlock("red_bed"));
    public static final Block BEDROCK = register(new Block("bedrock", Block.FULL));
    public static final Block DIRT = register(new Block("dirt", Block.FULL));
    public static final Block GRASS_BLOCK = register(new Block("grass_block", Block.FULL));

    private static Block register(Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(block.name()), block);
    }
}
