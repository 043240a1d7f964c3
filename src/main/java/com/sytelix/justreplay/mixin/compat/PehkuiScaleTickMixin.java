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
 * Drives Pehkui's ScaleData tick off the replay clock, following the same contract as
 * MorphInfoTickMixin: the replay clock wins, off a replay the ordinary tick runs untouched.
 */
@Pseudo
@Mixin(targets = "virtuoel.pehkui.api.ScaleData", remap = false)
public abstract class PehkuiScaleTickMixin {

    /**
     * Set during the catch-up ticks driven from here, so those calls run the original body.
     */
    @Unique private static boolean justreplay$extraTicks;
    /** The tick method, looked up once for the catch-up ticks. */
    @Unique private static Method justreplay$tick;

    /**
     * This follows the same step contract as the Morph tick. Negative leaves the tick alone, zero
     * cancels it, one runs it once, and more adds catch-up ticks first.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$followReplayClock(CallbackInfo ci) {
        // The flag stops the reflective catch-up calls from recursing into this logic.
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
                // This finds only public methods and is cached in a static shared by all
                // instances.
                justreplay$tick = getClass().getMethod("tick");
            }
            // This runs steps minus 1 extra ticks. For example, 2 steps gives one reflective call,
            // then the original.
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
