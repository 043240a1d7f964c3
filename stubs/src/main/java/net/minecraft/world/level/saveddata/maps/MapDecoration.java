// Stand-in for the host's MapDecoration: a marker drawn on a map, written from the mod's calls.
package net.minecraft.world.level.saveddata.maps;

public record MapDecoration(byte x, byte y, byte rot) {
}
