// Stand-in for the host's Biome: a kind of biome, written from the mod's calls.
package net.minecraft.world.level.biome;

public class Biome {
}
