/*
 * Each ServerClock hook asks DropTheBeamCompat first and takes over the result only when it gets
 * an answer. Long.MIN_VALUE from serverNanos, or null from calibrated, means there is no replay
 * clock, and the original method then runs. tick and pong are cancelled outright while isReplaying
 * holds.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.DropTheBeamCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves drop-the-beam's server clock to the replay clock. While replaying it reports the replay
 * time, offset and calibration, and skips its own ping/pong. Inert off-replay.
 */
@Pseudo
@Mixin(targets = "thefricadelle.dropthebeam.client.audio.ServerClock", remap = false)
public abstract class DropTheBeamClockMixin {

    /**
     * Any value other than Long.MIN_VALUE is returned as the server time, so Long.MIN_VALUE itself
     * can never be reported as a time.
     */
    @Inject(method = "serverNanos", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$replayClock(long clientNanos, CallbackInfoReturnable<Long> cir) {
        long replay = DropTheBeamCompat.serverNanos(clientNanos);
        if (replay != Long.MIN_VALUE) {
            cir.setReturnValue(replay);
        }
    }

    @Inject(method = "offset", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$replayOffset(CallbackInfoReturnable<Long> cir) {
        // The offset is the replay time at now, minus now.
        long now = System.nanoTime();
        // For example, a replay time of 5,000 ns at a now of 2,000 ns yields an offset of 3,000
        // ns. Reading now once keeps both terms on the same instant.
        long replay = DropTheBeamCompat.serverNanos(now);
        if (replay != Long.MIN_VALUE) {
            cir.setReturnValue(replay - now);
        }
    }

    @Inject(method = "calibrated", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$replayCalibrated(CallbackInfoReturnable<Boolean> cir) {
        Boolean replay = DropTheBeamCompat.calibrated();
        if (replay != null) {
            cir.setReturnValue(replay);
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$noPingInReplay(CallbackInfo ci) {
        // Cancelling tick here and pong below keeps the clock's own ping/pong from running during
        // a replay.
        if (DropTheBeamCompat.isReplaying()) {
            ci.cancel();
        }
    }

    @Inject(method = "pong", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$noPongInReplay(CallbackInfo ci) {
        if (DropTheBeamCompat.isReplaying()) {
            ci.cancel();
        }
    }
}
