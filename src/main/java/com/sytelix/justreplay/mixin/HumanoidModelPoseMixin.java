/*
 * Adds replay actor poses on top of vanilla's humanoid animation. At TAIL, vanilla has already set
 * every part, so each step here overwrites what came before. A later step wins for any part it
 * touches.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.ActorAnimator;
import com.sytelix.justreplay.editor.RenderStateEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses humanoid actors after vanilla's animation setup: sitting legs, dances, gestures, then
 * custom emotes on top.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelPoseMixin {
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void justreplay$actorPose(EntityRenderState state, CallbackInfo ci) {
        var entity = RenderStateEntity.of(state);
        // Every helper below also checks that the entity is an actor.
        if (entity == null) return;
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        // -1.4 radians is about 80 degrees of leg pitch. The yaws of 0.3 and -0.3 radians, about
        // 17 degrees each, turn the legs out in opposite directions.
        if (ActorAnimator.isSitting(entity)) {
            // Legs forward and a little apart, as when seated.
            self.rightLeg.xRot = -1.4F;
            self.rightLeg.yRot = 0.3F;
            self.leftLeg.xRot = -1.4F;
            self.leftLeg.yRot = -0.3F;
        }
        // The dance applies a forced gesture itself, after its own arms.
        ActorAnimator.applyDance(entity, self);
        // Ticks plus the partial tick: 120 ticks with 0.25 gives 120.25, so gestures move smoothly
        // between ticks.
        float ageInTicks = entity.tickCount + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ActorAnimator.applyGesture(entity, ageInTicks, self.head, self.rightArm, self.leftArm);
        ActorAnimator.applyCustomEmote(entity, self);
    }
}
