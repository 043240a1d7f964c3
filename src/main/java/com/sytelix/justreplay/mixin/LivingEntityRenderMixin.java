/*
 * Intercepts three points of living-entity rendering for replay actors: body submission, body
 * rotation and the name-tag test. The first two look up the entity behind the render state through
 * RenderStateEntity and do nothing when there is none. Ordinary rendering is therefore untouched
 * unless ModelRenderer, ActorAnimator or ClientHooks act.
 */
package com.sytelix.justreplay.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.client.hook.ClientHooks;
import com.sytelix.justreplay.editor.ActorAnimator;
import com.sytelix.justreplay.editor.RenderStateEntity;
import com.sytelix.justreplay.editor.model.ModelRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands living entities' rendering to the editor: model actors draw their Blockbench model,
 * emotes that author the root bone move the whole body, and hidden actor names stay hidden.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRenderMixin {
    /** A model actor's body is drawn by {@link ModelRenderer} instead of its placeholder entity. */
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void justreplay$modelActor(LivingEntityRenderState state, PoseStack poseStack,
                                       SubmitNodeCollector submitNodeCollector, CameraRenderState camera,
                                       CallbackInfo ci) {
        // States without a living source entity draw as usual.
        if (RenderStateEntity.of(state) instanceof LivingEntity entity
                && ModelRenderer.onRenderLiving(entity, state,
                        Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false),
                        poseStack, submitNodeCollector)) {
            // onRenderLiving returned true, so it drew the model itself. Cancelling at HEAD skips
            // vanilla's submission, so the placeholder is not drawn as well.
            ci.cancel();
        }
    }

    /** TAIL: the whole-body emote moves the body after vanilla has turned it. */
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void justreplay$emoteBody(LivingEntityRenderState state, PoseStack poseStack, float bodyRot, float scale,
                                      CallbackInfo ci) {
        // A state built for no entity gives null and leaves the pose stack as vanilla left it.
        var entity = RenderStateEntity.of(state);
        // Applied to the pose stack after vanilla's rotations, so the emote's body movement builds
        // on the entity's facing.
        if (entity != null) ActorAnimator.applyCustomEmoteBody(entity, poseStack);
    }

    @Inject(method = "shouldShowName", at = @At("HEAD"), cancellable = true)
    private void justreplay$nameTag(LivingEntity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD skips the whole vanilla method. When hidesNameTag is false, the
        // vanilla result stands.
        if (ClientHooks.hidesNameTag(entity)) cir.setReturnValue(false);
    }
}
