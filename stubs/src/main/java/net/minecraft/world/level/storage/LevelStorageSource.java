// Stand-in for the host's LevelStorageSource: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
}
