// Stand-in for the host's WorldDataConfiguration: a plain placeholder written from the mod's calls.
package net.minecraft.world.level;

public class WorldDataConfiguration {
}
