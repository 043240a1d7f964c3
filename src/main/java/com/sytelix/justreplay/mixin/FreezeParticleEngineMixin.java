package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.TimeControl;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Particles age and move on their own tick. Skipping the engine's tick while frozen holds the whole particle
 * layer with the rest of the world.
 */
@Mixin(ParticleEngine.class)
public abstract class FreezeParticleEngineMixin {

    /**
     * Skipping at HEAD means nothing ages or moves. The freeze is checked each tick, so particles
     * resume on the first tick after it lifts.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void justreplay$hold(CallbackInfo ci) {
        if (TimeControl.isFrozen()) {
            ci.cancel();
        }
    }
}
