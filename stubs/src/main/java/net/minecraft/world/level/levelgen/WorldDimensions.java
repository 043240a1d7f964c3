// Stand-in for the host's WorldDimensions: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.levelgen;

public class WorldDimensions {
}
