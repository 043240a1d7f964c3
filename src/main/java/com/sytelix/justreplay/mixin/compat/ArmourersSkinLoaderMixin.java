package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ArmourersWorkshopCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Serves replay skins by short-circuiting AW's loader: when
 * {@link ArmourersWorkshopCompat#serveReplayLookup} handles the entry, the normal loading is
 * cancelled. {@code require = 0} keeps it inert if AW is absent or the signature changes.
 */
@Pseudo
@Mixin(targets = "moe.plushie.armourers_workshop.core.skin.SkinLoader", remap = false)
public abstract class ArmourersSkinLoaderMixin {

    /**
     * The Method argument is ignored and only the entry decides. Cancelling at HEAD skips AW's
     * resume entirely, so the entry is left to whatever serveReplayLookup did with it.
     */
    @Inject(method = "resume(Lmoe/plushie/armourers_workshop/core/skin/SkinLoader$Entry;Lmoe/plushie/armourers_workshop/core/skin/SkinLoader$Method;)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$serveReplaySkins(@Coerce Object entry, @Coerce Object method, CallbackInfo ci) {
        // A false result lets AW resume loading as usual.
        if (ArmourersWorkshopCompat.serveReplayLookup(entry)) {
            ci.cancel();
        }
    }
}
