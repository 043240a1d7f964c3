// Stand-in for the host's ChunkStatus: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
