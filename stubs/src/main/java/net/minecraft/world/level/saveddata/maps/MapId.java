// Stand-in for the host's MapId: a map item's number, written from the mod's calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
