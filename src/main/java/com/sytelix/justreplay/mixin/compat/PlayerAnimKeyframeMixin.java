package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.EmotecraftCompat;
import com.sytelix.justreplay.compat.ReplayCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds PlayerAnimator keyframe animations on the replay: a clock supplied by
 * {@link EmotecraftCompat} takes precedence, otherwise the animation freezes while the replay is
 * paused.
 */
@Pseudo
@Mixin(targets = "dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer", remap = false)
public abstract class PlayerAnimKeyframeMixin {

    /**
     * Picks the tick delta for setupAnim.
     *
     * @param tickDelta the frame's tick delta
     * @return the Emotecraft clock delta when one applies, 0 while paused, otherwise the tick delta
     */
    @ModifyVariable(method = "setupAnim(F)V", at = @At("HEAD"), argsOnly = true, require = 0, remap = false)
    private float justreplay$holdWhilePaused(float tickDelta) {
        // NaN means Emotecraft does not clock this animation. Any other value, including 0, wins
        // over the pause check.
        float clocked = EmotecraftCompat.clockDelta(this);
        if (!Float.isNaN(clocked)) {
            return clocked;
        }
        // A fixed 0 gives every paused frame the same delta, freezing the pose.
        return ReplayCompat.isReplayPaused() ? 0.0F : tickDelta;
    }

    /**
     * Skips the animation's own tick when Emotecraft clocks it.
     *
     * @param ci cancelled when the animation is clocked
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$followActorClock(CallbackInfo ci) {
        // When clocked, the animation advances only through the delta above, not its own tick.
        if (EmotecraftCompat.isClocked(this)) {
            ci.cancel();
        }
    }
}
