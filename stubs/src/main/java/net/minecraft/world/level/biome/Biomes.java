// Stand-in for the host's Biomes: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
