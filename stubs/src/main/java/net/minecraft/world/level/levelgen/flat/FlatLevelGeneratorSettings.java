// Stand-in for the host's FlatLevelGeneratorSettings: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.levelgen.flat;

public class FlatLevelGeneratorSettings {
}
