/*
 * Lets the replay clock decide how far each Player Animator animation stack advances per call, by
 * running at the start of its tick method and then skipping, repeating or leaving that tick alone.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Optional Player Animator hook. This class is applied when its classes
 * are present and silently skipped otherwise.
 */
@Pseudo
@Mixin(targets = "dev.kosmx.playerAnim.api.layered.AnimationStack", remap = false)
public abstract class PlayerAnimStackMixin {
    /**
     * Static, so one flag covers every stack; while it is set, nested tick calls are left to run
     * normally.
     */
    @Unique private static boolean justreplay$extraTicks;
    @Unique private static Method justreplay$tick;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$followReplayClock(final CallbackInfo ci) {
        if (justreplay$extraTicks) return;
        final int steps = ReplayCompat.animationSteps();
        // A negative step count means no replay control, so tick runs as usual.
        if (steps < 0) return;
        if (steps == 0) {
            // Zero steps skips tick entirely, which holds the animation still.
            ci.cancel();
            return;
        }
        if (steps > 1) {
            justreplay$extraTicks = true;
            try {
                if (justreplay$tick == null) {
                    justreplay$tick = this.getClass().getMethod("tick");
                }
                // The original tick still runs once after these calls, so 3 steps gives two
                // reflective calls plus one normal tick; a reflection failure silently drops the
                // extras.
                for (int i = 1; i < steps; i++) justreplay$tick.invoke(this);
            } catch (final ReflectiveOperationException ignored) {
            } finally {
                justreplay$extraTicks = false;
            }
        }
    }
}
