// Stand-in for the host's FlatLevelSource: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource {
}
