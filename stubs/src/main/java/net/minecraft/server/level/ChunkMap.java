// Stand-in for the host's ChunkMap: a server level's loaded chunks, written from the mod's calls.
package net.minecraft.server.level;

public class ChunkMap {
    final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Chunk work is left to the integrated server; the stand-in queues none. */
    public boolean hasWork() {
        return false;
    }

    /** Chunks are not written to disk by the stand-in. */
    public void saveAllChunks(boolean flush) {
    }
}
