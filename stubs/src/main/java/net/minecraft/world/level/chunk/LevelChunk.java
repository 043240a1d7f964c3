// Stand-in for the host's LevelChunk: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
