/*
 * Exposes, per world clock holder, a float rate and a float partial tick.
 */
package com.sytelix.justreplay.replay;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** Per-clock rate and partial-tick accessors. */
public interface ClockRates {
    float justreplay$rate(Holder<WorldClock> clock);

    float justreplay$partialTick(Holder<WorldClock> clock);
}
