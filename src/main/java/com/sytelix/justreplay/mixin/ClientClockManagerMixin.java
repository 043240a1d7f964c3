/*
 * Records the rate carried by each clock update the client receives, and serves it through the
 * ClockRates interface together with each clock instance's partial tick.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.ClockRates;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.ClientClockManager;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the last received rate of each world clock and exposes each clock's
 * partial tick.
 */
@Mixin(ClientClockManager.class)
public abstract class ClientClockManagerMixin implements ClockRates {

    /**
     * The values are the manager's non-public clock instances, which are read only through
     * ClockInstanceAccessor.
     */
    @Shadow @Final private Map<Holder<WorldClock>, ?> clocks; // ClockInstance

    @Unique private final Map<Holder<WorldClock>, Float> justreplay$rates = new HashMap<>();

    @Inject(method = "handleUpdates(JLjava/util/Map;)V", at = @At("HEAD"))
    private void justreplay$onUpdates(long gameTime, Map<Holder<WorldClock>, ClockNetworkState> updates, CallbackInfo ci) {
        // Runs at HEAD, so rates are stored before the manager applies the batch; a later update
        // for the same clock overwrites its rate.
        updates.forEach((clock, state) -> justreplay$rates.put(clock, state.rate()));
    }

    @Override
    public float justreplay$rate(Holder<WorldClock> clock) {
        // A clock that has never appeared in an update reports a rate of 1.
        return justreplay$rates.getOrDefault(clock, 1f);
    }

    @Override
    public float justreplay$partialTick(Holder<WorldClock> clock) {
        Object instance = clocks.get(clock);
        // A clock with no instance reports a partial tick of 0.
        return instance == null ? 0f : ((ClockInstanceAccessor) instance).justreplay$getPartialTick();
    }
}
