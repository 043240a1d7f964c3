package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.TimeControl;

import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Animated textures: the texture manager's tick advances their animation, so it is skipped while frozen.
 */
@Mixin(TextureManager.class)
public abstract class FreezeTextureManagerMixin {

    /**
     * Nothing advances while skipped, so animation carries on from the frame it held once the
     * freeze lifts.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void justreplay$hold(CallbackInfo ci) {
        if (TimeControl.isFrozen()) {
            ci.cancel();
        }
    }
}
