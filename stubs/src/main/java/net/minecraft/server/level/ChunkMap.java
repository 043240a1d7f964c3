// Stand-in for the host's ChunkMap: a plain placeholder written from the mod's calls.
package net.minecraft.server.level;

public class ChunkMap {
}
