package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pins Catnip's shared animation clock to the replay clock while a replay supplies one. Re-pinning
 * at the tail of reset keeps the clock on the replay after a reset. Inert off-replay.
 */
@Pseudo
@Mixin(targets = "net.createmod.catnip.animation.AnimationTickHolder", remap = false)
public abstract class CatnipAnimationTickHolderMixin {

    /**
     * Catnip's shared tick counter. It is overwritten with the replay tick while one is supplied.
     */
    @Shadow(remap = false) private static int ticks;

    /**
     * A negative animationTicks means there is no replay clock, and Catnip ticks normally.
     * Otherwise the counter is set and the increment is cancelled, so it cannot drift past the
     * replay.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$replayTick(CallbackInfo ci) {
        int replayTicks = ReplayCompat.animationTicks();
        if (replayTicks >= 0) {
            ticks = replayTicks;
            ci.cancel();
        }
    }

    /**
     * This runs after reset's body, so the value reset wrote is replaced.
     */
    @Inject(method = "reset", at = @At("TAIL"), require = 0, remap = false)
    private static void justreplay$replayReset(CallbackInfo ci) {
        int replayTicks = ReplayCompat.animationTicks();
        if (replayTicks >= 0) {
            ticks = replayTicks;
        }
    }
}
