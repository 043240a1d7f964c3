/*
 * Takes over advanceTime of class_317 at its head in one of two ways: it applies an exporter step
 * when VideoExporter.nextTimerStep returns one, or it counts ticks against a longer tick duration
 * when TimeControl sets one. Otherwise it returns without setting a result, and the original
 * method runs.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.replay.TimeControl;

import net.minecraft.class_317;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Three cadences, one timer.
 *
 * - Export substitutes the steps the video exporter hands out.
 * - The configured speed substitutes a longer tick duration, stretching time.
 * - Freeze leaves the timer untouched.
 */
@Mixin(class_317.class)
public abstract class TimerMixin {
    @Shadow public float field_1970;
    @Shadow public float field_1969;
    @Shadow private long field_1971;

    @Inject(method = "advanceTime", at = @At("HEAD"), cancellable = true)
    private void justreplay$advance(long realMs, CallbackInfoReturnable<Integer> cir) {
        VideoExporter.TimerStep step = VideoExporter.nextTimerStep();
        if (step != null) {
            // The real-time stamp still moves forward during export, so the first speed-controlled
            // call after export measures elapsed time from here.
            this.field_1971 = realMs;
            this.field_1969 = step.deltaTicks();
            this.field_1970 = step.partialTick();
            cir.setReturnValue(step.ticks());
            return;
        }

        float millisPerTick = TimeControl.millisPerTick();
        // The exact float comparison holds because millisPerTick returns the constant itself in
        // the default case, and Math.max keeps it for any rate of 20 or more.
        if (millisPerTick == TimeControl.DEFAULT_MS_PER_TICK) {
            return; // vanilla cadence, untouched
        }
        long now = realMs;
        // For example, a rate of 10 gives 100 ms per tick, so 250 ms elapsed gives 2.5. If 0.4 was
        // carried over, the total is 2.9, so 2 ticks are returned and 0.9 stays.
        this.field_1969 = (now - this.field_1971) / millisPerTick;
        this.field_1971 = now;
        this.field_1970 += this.field_1969;
        int ticks = (int) this.field_1970;
        this.field_1970 -= ticks;
        cir.setReturnValue(ticks);
    }
}
