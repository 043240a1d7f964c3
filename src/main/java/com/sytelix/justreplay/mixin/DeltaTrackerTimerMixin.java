package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.export.VideoExporter;

import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the timer's step with the fixed step the video exporter provides,
 * while it provides one.
 */
@Mixin(DeltaTracker.Timer.class)
public abstract class DeltaTrackerTimerMixin {

    /**
     * Shadowed so an export frame can set the state vanilla would otherwise compute from wall
     * time.
     */
    @Shadow private float deltaTicks;
    @Shadow private float deltaTickResidual;
    @Shadow private long lastMs;

    // Overrides the vanilla wall-clock accumulator during an export frame.
    @Inject(method = "advanceGameTime", at = @At("HEAD"), cancellable = true)
    private void justreplay$fixedStep(long time, CallbackInfoReturnable<Integer> cir) {
        VideoExporter.TimerStep step = VideoExporter.nextTimerStep();
        if (step == null) {
            return; // the wall-clock timer runs as usual
        }
        // Anchor the real timer at this frame so it continues from here
        // instead of jumping.
        lastMs = time;
        deltaTicks = step.deltaTicks();
        deltaTickResidual = step.partialTick();
        // Cancelling skips vanilla's wall-clock accumulation. The returned value is the number of
        // whole ticks to run this frame.
        cir.setReturnValue(step.ticks());
    }
}
