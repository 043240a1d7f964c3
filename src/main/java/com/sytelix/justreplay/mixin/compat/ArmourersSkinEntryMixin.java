package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ArmourersWorkshopCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks AW's skin loader entry: every skin it accepts is reported to
 * {@link ArmourersWorkshopCompat#onSkinLoaded}. {@code require = 0} keeps this inert if AW is
 * absent or the internal names change.
 */
@Pseudo
@Mixin(targets = "moe.plushie.armourers_workshop.core.skin.SkinLoader$Entry", remap = false)
public abstract class ArmourersSkinEntryMixin {

    /**
     * Not cancellable, so AW's own accept always runs afterwards; this hook only observes the
     * entry and skin.
     */
    @Inject(method = "accept(Lmoe/plushie/armourers_workshop/core/skin/Skin;)V",
            at = @At("HEAD"), require = 0, remap = false)
    private void justreplay$recordLoadedSkin(@Coerce Object skin, CallbackInfo ci) {
        // Runs before AW handles the skin, so the report is made even if AW's accept later fails.
        ArmourersWorkshopCompat.onSkinLoaded(this, skin);
    }
}
