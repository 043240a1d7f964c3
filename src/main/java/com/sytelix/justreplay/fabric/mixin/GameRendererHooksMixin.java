/*
 * Brackets every frame render with the replay's frame hooks: one runs before vanilla renders and
 * one after it returns, both given the same partial-tick value read from the delta tracker.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.fabric.FabricRenderHooks;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link FabricRenderHooks} at the start and the end of each frame render.
 */

@Mixin(GameRenderer.class)
public abstract class GameRendererHooksMixin {

    /**
     * At HEAD, so whatever the pre hook sets is in place before any of the frame is drawn.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void justreplay$framePre(final DeltaTracker deltaTracker, final boolean advanceGameTime, final CallbackInfo ci) {
        FabricRenderHooks.onFramePre(deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void justreplay$framePost(final DeltaTracker deltaTracker, final boolean advanceGameTime, final CallbackInfo ci) {
        FabricRenderHooks.onFramePost(deltaTracker.getGameTimeDeltaPartialTick(false));
    }

}
