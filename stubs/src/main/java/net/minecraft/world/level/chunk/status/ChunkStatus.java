// Stand-in for the host's ChunkStatus: how far a chunk is generated, written from the mod's calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
