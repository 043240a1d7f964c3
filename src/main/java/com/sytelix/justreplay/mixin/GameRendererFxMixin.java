/*
 * Hooks the frame render right after the world pass and hands FxEngine the current partial tick.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.fx.FxEngine;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link FxEngine#render} on every loader once the world is drawn, before the GUI, so effects,
 * transitions and fades apply to the world image only.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererFxMixin {
    @Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V"))
    private void justreplay$effects(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        // This is the same partial-tick call the actor hooks use, so effects interpolate in step
        // with the animated bodies. shift AFTER places the call once renderLevel has returned.
        FxEngine.render(deltaTracker.getGameTimeDeltaPartialTick(false));
    }
}
