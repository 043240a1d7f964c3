// Stand-in for the host's ClockNetworkState: a clock's ticks, partial tick and rate as sent, written from the mod's calls.
package net.minecraft.world.clock;

public record ClockNetworkState(long totalTicks, float partialTick, float rate) {
}
