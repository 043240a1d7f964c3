package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Holds Morph's rendered morph still while a replay is paused.
 */
@Pseudo
@Mixin(targets = "me.ichun.mods.morph.client.render.MorphRenderHandler", remap = false)
public abstract class MorphRenderMixin {

    /**
     * Fixes the partial tick while the replay is paused.
     *
     * @param partialTick the frame's partial tick
     * @return 1 while paused, otherwise the partial tick unchanged
     */
    @ModifyVariable(method = "renderMorphInfo", at = @At("HEAD"), argsOnly = true, require = 0, remap = false)
    private static float justreplay$holdWhilePaused(float partialTick) {
        return ReplayCompat.isReplayPaused() ? 1.0F : partialTick;
    }
}
