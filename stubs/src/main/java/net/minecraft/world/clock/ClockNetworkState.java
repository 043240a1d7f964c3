// Stand-in for the host's ClockNetworkState: a plain placeholder written from the mod's calls.
package net.minecraft.world.clock;

public class ClockNetworkState {
}
