// Stand-in for the host's MapDecoration: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.saveddata.maps;

public class MapDecoration {
}
