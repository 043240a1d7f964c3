package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.EntityEdits;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes entities highlighted in the editor glow, so the entity under edit
 * stands out in the world.
 */
@Mixin(Minecraft.class)
public abstract class EntityEditGlowMixin {

    /**
     * Glow is only forced on. For entities that are not highlighted vanilla's answer stands, so
     * this never turns glowing off.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void justreplay$selectedGlows(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (EntityEdits.highlighted(entity)) {
            cir.setReturnValue(true);
        }
    }
}
