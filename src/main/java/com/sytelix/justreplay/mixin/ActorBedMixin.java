package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.ActorManager;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sleeping actors take the SLEEPING pose without a sleeping position; their
 * bed orientation is answered from the actor's own facing instead.
 */
@Mixin(LivingEntity.class)
public abstract class ActorBedMixin {

    /**
     * Only actors in the SLEEPING pose without a sleeping position are answered here. Everything
     * else falls through to vanilla, which needs that position.
     */
    @Inject(method = "getBedOrientation", at = @At("HEAD"), cancellable = true)
    private void justreplay$actorBed(CallbackInfoReturnable<Direction> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!ActorManager.isActorEntity(self) || !self.hasPose(Pose.SLEEPING) || self.getSleepingPos().isPresent()) {
            return;
        }
        // The actor's yaw picks the horizontal facing.
        cir.setReturnValue(Direction.fromYRot(self.getYRot()));
    }
}
