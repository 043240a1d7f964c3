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
 * Drives Morph's MorphInfoImpl tick off the replay clock: each tick runs as many times as the
 * replay reports animation steps. Off a replay the ordinary tick runs untouched.
 */
@Pseudo
@Mixin(targets = "me.ichun.mods.morph.common.morph.MorphInfoImpl", remap = false)
public abstract class MorphInfoTickMixin {

    /**
     * Set during the catch-up ticks driven from here, so those calls run the original body.
     */
    @Unique private static boolean justreplay$extraTicks;
    /** The tick method, looked up once for the catch-up ticks. */
    @Unique private static Method justreplay$tick;

    /**
     * Negative steps leave the tick alone and zero cancels it. One step runs it once, and N
     * greater than 1 runs N minus 1 reflective ticks before the original.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$followReplayClock(CallbackInfo ci) {
        // The flag lets the catch-up calls run the plain body instead of recursing.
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
        if (steps <= 1) {
            return;
        }
        justreplay$extraTicks = true;
        try {
            if (justreplay$tick == null) {
                // This reflects on the runtime class's public tick, cached once for all instances.
                justreplay$tick = getClass().getMethod("tick");
            }
            // For example, 4 steps gives three reflective calls here, then the original tick.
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
