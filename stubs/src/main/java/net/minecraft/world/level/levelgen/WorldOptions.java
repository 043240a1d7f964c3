// Stand-in for the host's WorldOptions: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
}
