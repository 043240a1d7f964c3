// Stand-in for the host's WorldClock: a kind of world clock, written from the mod's calls.
package net.minecraft.world.clock;

public class WorldClock {
}
