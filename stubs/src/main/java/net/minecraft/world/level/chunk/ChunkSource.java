// Stand-in for the host's ChunkSource: the chunks a level has loaded, written from the mod's calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();

    /** The loaded chunk at x, z, or null; the stand-in never loads or generates one. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    /** Puts a received chunk in place of any earlier one at its position. */
    public void add(LevelChunk chunk) {
        chunks.put(ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z()), chunk);
    }

    public void drop(ChunkPos pos) {
        chunks.remove(ChunkPos.pack(pos.x(), pos.z()));
    }
}
