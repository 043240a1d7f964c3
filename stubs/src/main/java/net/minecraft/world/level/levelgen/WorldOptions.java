// Stand-in for the host's WorldOptions: a new world's seed and generation flags, written from the mod's calls.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
