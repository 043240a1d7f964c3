// Stand-in for the host's WorldClock: a plain placeholder written from the mod's calls.
package net.minecraft.world.clock;

public class WorldClock {
}
