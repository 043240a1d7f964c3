// Stand-in for the host's ChunkGenerator: what fills a dimension's chunks, written from the mod's calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
