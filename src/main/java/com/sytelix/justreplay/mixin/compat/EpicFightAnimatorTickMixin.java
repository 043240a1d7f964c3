package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import java.lang.reflect.Method;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives Epic Fight client animators off the replay clock: each tick runs as many times as the
 * replay reports animation steps.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.animation.ClientAnimator", remap = false)
public abstract class EpicFightAnimatorTickMixin {

    /**
     * Set during the catch-up ticks driven from here, so those calls run the original body.
     */
    @Unique private static boolean justreplay$extraTicks;
    /** The animator's tick method, looked up once for the catch-up ticks. */
    @Unique private static Method justreplay$tick;

    /**
     * Follows the replay's step count: negative leaves the tick alone, zero skips it, and more
     * than one runs the extra ticks before the original one.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$followReplayClock(CallbackInfo ci) {
        // The flag stops the reflective catch-up calls from re-entering this logic. Nothing
        // changes unless method_18854 on class_310.method_1551() holds.
        if (justreplay$extraTicks || !class_310.method_1551().method_18854()) {
            return;
        }
        int steps = ReplayCompat.animationSteps();
        if (steps < 0) {
            return;
        }
        if (steps == 0) {
            ci.cancel();
            return;
        }
        // One step runs just the original tick.
        if (steps <= 1) {
            return;
        }
        justreplay$extraTicks = true;
        // An exception thrown by a catch-up tick also lands in the catch below. It ends the loop
        // early, and the original tick still runs.
        try {
            if (justreplay$tick == null) {
                // getMethod only finds public methods on the runtime class. The result is cached
                // in a static shared by every instance.
                justreplay$tick = getClass().getMethod("tick");
            }
            // This loop runs steps minus 1 times, and the original tick completes the count. For
            // example, 3 steps gives two reflective calls, then the original.
            for (int i = 1; i < steps; i++) {
                justreplay$tick.invoke(this);
            }
        } catch (ReflectiveOperationException ignored) {
            // Without the method only the original tick runs.
        } finally {
            justreplay$extraTicks = false;
        }
    }
}
