// Stand-in for the host's LevelChunk: a loaded 16x16 column and the blocks set in it, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos p) {
        return blocks.getOrDefault(p, Blocks.AIR.defaultBlockState());
    }

    public void setBlockState(BlockPos p, BlockState state) {
        if (state.isAir()) {
            blocks.remove(p);
        } else {
            blocks.put(p, state);
        }
    }

    /** The non-air blocks set in this column, by position; what a chunk packet carries. */
    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }

    /** Whether this stands for a chunk that is not there; a received chunk never does. */
    public boolean isEmpty() {
        return false;
    }
}
