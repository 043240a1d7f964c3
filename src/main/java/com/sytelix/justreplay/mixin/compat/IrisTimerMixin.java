package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-derives Iris' {@code Timer} fields ({@code lastFrameTime}, {@code frameTimeCounter}) from the
 * replay frame clock at the end of each frame start, when a replay clock is available.
 * {@code require = 0} keeps it inert if Iris is absent or the class moves.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.SystemTimeUniforms$Timer", remap = false)
public abstract class IrisTimerMixin {

    /** Lower bound for the frame time so it never becomes zero. */
    @Unique
    private static final float justreplay$MIN_FRAME_TIME = 0.0001f;

    @Shadow
    private float frameTimeCounter;

    @Shadow
    private float lastFrameTime;

    /** Frame clock seen on the previous frame (world-time ticks), negative when none. */
    @Unique
    private double justreplay$lastClock = -1.0;

    /**
     * At TAIL, Iris's own updates in beginFrame run first and these writes replace them.
     */
    @Inject(method = "beginFrame(J)V", at = @At("TAIL"), require = 0, remap = false)
    private void justreplay$replayClock(long frameStart, CallbackInfo ci) {
        double clock = ReplayCompat.frameClockTicks();
        if (clock >= 0) {
            // The first replay frame, or a clock that moved backwards, gives zero delta. Example:
            // clock 100 then 110 ticks gives 10 / 20 = 0.5 s.
            double delta = justreplay$lastClock < 0 ? 0.0 : Math.max(0.0, clock - justreplay$lastClock);
            // MIN_FRAME_TIME keeps this positive even when delta is zero.
            this.lastFrameTime = Math.max((float) (delta / 20.0), justreplay$MIN_FRAME_TIME);
            // Seconds wrapped at 3600. Example: clock 80000 ticks is 4000 s, giving 400.
            this.frameTimeCounter = (float) ((clock / 20.0) % 3600.0);
        }
        // Stored even when negative, so the first frame after a gap in the replay clock gets zero
        // delta.
        this.justreplay$lastClock = clock;
    }
}
