/*
 * Cancels drawing of the item held in an arm when the body-part edits hide that arm for the entity
 * behind the render state.
 */
package com.sytelix.justreplay.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.editor.BodyParts;
import com.sytelix.justreplay.editor.RenderStateEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the held item of an arm that is hidden by the body-part edits.
 */
@Mixin(ItemInHandLayer.class)
public abstract class HiddenArmItemMixin {

    /**
     * The check is made per call, so only the item of the arm passed in is skipped and the other
     * arm's item is still drawn.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void justreplay$hiddenArm(ArmedEntityRenderState state, ItemStackRenderState itemStackState,
                                      ItemStack itemStack, HumanoidArm arm, PoseStack poseStack,
                                      SubmitNodeCollector submitNodeCollector, int light, CallbackInfo ci) {
        // The entity is the one tagged on the state during extraction; a state without one is
        // drawn as usual.
        var entity = RenderStateEntity.of(state);
        if (entity != null && BodyParts.armHidden(entity, arm)) {
            ci.cancel();
        }
    }
}
