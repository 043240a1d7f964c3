package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.replay.ReplaySession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports Bobby as disabled while a replay session is active. {@code require = 0} keeps this
 * inert if Bobby is absent or the class moves.
 */
@Pseudo
@Mixin(targets = "de.johni0702.minecraft.bobby.Bobby", remap = false)
public abstract class BobbyMixin {

    /**
     * Forces false only while a session exists. Outside one, the original isEnabled result is
     * returned unchanged, and every call checks again.
     */
    @Inject(method = "isEnabled", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$disableDuringReplay(CallbackInfoReturnable<Boolean> cir) {
        if (ReplaySession.current() != null) {
            cir.setReturnValue(false);
        }
    }
}
