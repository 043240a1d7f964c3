// Stand-in for the host's GameRule: one named game rule and its default, written from the mod's calls.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
