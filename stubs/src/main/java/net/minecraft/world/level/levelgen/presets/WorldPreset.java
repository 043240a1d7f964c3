// Stand-in for the host's WorldPreset: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
