package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Holds Epic Fight's current pose still while a replay is paused.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.animation.AnimationPlayer", remap = false)
public abstract class EpicFightPoseMixin {

    /**
     * Fixes the partial tick while the replay is paused.
     *
     * @param partialTicks the frame's partial tick
     * @return 1 while paused, otherwise the partial tick unchanged
     */
    @ModifyVariable(method = "getCurrentPose", at = @At("HEAD"), argsOnly = true, require = 0, remap = false)
    private float justreplay$holdWhilePaused(float partialTicks) {
        // A fixed 1.0 makes every paused frame interpolate identically, so the pose does not move
        // with frame timing.
        return ReplayCompat.isReplayPaused() ? 1.0F : partialTicks;
    }
}
