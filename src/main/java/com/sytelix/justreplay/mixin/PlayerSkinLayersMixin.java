/*
 * Hooks isModelPartShown at head and decides skin-layer visibility before vanilla's own check.
 * Actor entities always get an answer from ActorManager. Other entities are overridden only on the
 * client side and only to false; otherwise vanilla's result stands.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.EntityEdits;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Avatar.class)
public abstract class PlayerSkinLayersMixin {
    /**
     * Skin-layer visibility: actors follow their own toggle, other client-side entities are hidden when an edit
     * asks for it.
     */
    @Inject(method = "isModelPartShown", at = @At("HEAD"), cancellable = true)
    private void justreplay$skinLayers(PlayerModelPart part, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity)(Object)this;
        // The same answer applies to every PlayerModelPart, since part is never consulted.
        if (ActorManager.isActorEntity(self)) cir.setReturnValue(!ActorManager.hidesSkinLayers(self));
        else if (self.level().isClientSide() && EntityEdits.hidesSkinLayers(self)) cir.setReturnValue(false);
    }
}
