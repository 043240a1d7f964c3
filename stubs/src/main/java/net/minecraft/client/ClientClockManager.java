// Stand-in for the host's ClientClockManager: the level's world clocks held in a map, written from the mod's calls.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;

public class ClientClockManager {
    private final Map<Holder<WorldClock>, ClockInstance> clocks = new HashMap<>();

    /** Takes the clock states a time packet carries. */
    public void handleUpdates(long gameTime, Map<Holder<WorldClock>, ClockNetworkState> updates) {
        updates.forEach((clock, state) -> {
            ClockInstance instance = clocks.computeIfAbsent(clock, c -> new ClockInstance());
            instance.totalTicks = state.totalTicks();
            instance.partialTick = state.partialTick();
            instance.rate = state.rate();
        });
    }

    /** Advances every clock by its rate, once per level tick. */
    public void tick() {
        for (ClockInstance instance : clocks.values()) {
            float next = instance.partialTick + instance.rate;
            long whole = (long) Math.floor(next);
            instance.totalTicks += whole;
            instance.partialTick = next - whole;
        }
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        ClockInstance instance = clocks.get(clock);
        return instance == null ? 0L : instance.totalTicks;
    }

    private static class ClockInstance {
        private long totalTicks;
        private float partialTick;
        private float rate = 1.0F;
    }
}
