// Stand-in for the host's LevelSettings: a plain placeholder written from the mod's calls.
package net.minecraft.world.level;

public class LevelSettings {
}
