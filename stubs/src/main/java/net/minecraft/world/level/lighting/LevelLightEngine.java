// Stand-in for the host's LevelLightEngine: a level's light; the stand-in keeps no light data, written from the mod's calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
