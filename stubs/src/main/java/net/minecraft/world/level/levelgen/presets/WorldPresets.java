// Stand-in for the host's WorldPresets: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
}
