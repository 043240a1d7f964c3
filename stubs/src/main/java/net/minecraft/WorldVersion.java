// Stand-in for the host's WorldVersion: a game version's name, written from the mod's calls.
package net.minecraft;

public record WorldVersion(String name) {
}
