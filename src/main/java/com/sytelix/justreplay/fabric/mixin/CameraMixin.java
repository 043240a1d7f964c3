/*
 * Adds a roll from ClientHooks to the camera after vanilla aims it at its entity, and lets
 * ClientHooks replace the gameplay and HUD field of view. The roll hook rebuilds the rotation
 * quaternion from the shadowed yaw and pitch plus the roll, then derives the direction vectors
 * again from it. Both field-of-view hooks share one helper that replaces the returned value only
 * when ClientHooks supplies one.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.entity.vehicle.minecart.NewMinecartBehavior;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies {@link ClientHooks#cameraRoll()} after vanilla's {@code alignWithEntity} rotation, and overrides gameplay and HUD field of view via {@code calculateFov} / {@code calculateHudFov}.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * Degrees to radians: 90 becomes π/2, about 1.5708.
     */
    @Unique private static final float justreplay$TO_RADIANS = (float) Math.PI / 180.0F;

    @Shadow @Final private static Vector3f FORWARDS;
    @Shadow @Final private static Vector3f UP;
    @Shadow @Final private static Vector3f LEFT;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow @Final private Quaternionf rotation;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private Entity entity;
    @Shadow private boolean detached;
    @Shadow private int matrixPropertiesDirty;
    @Shadow private boolean isPanoramicMode;

    @Inject(method = "alignWithEntity", at = @At("RETURN"))
    private void justreplay$roll(final float partialTicks, final CallbackInfo ci) {
        // A null roll means no roll is active, so vanilla's orientation stays.
        final Float roll = ClientHooks.cameraRoll();
        if(roll == null) {
            return;
        }
        // A first-person view of a sleeping entity keeps the orientation vanilla set for the bed.
        if(!this.detached && this.entity instanceof LivingEntity living && living.isSleeping()) {
            return;
        }
        // While a new-behaviour minecart is interpolating its position and rotation, vanilla's
        // orientation is kept.
        if(this.entity.isPassenger() && this.entity.getVehicle() instanceof Minecart minecart &&
        minecart.getBehavior() instanceof NewMinecartBehavior behavior && behavior.cartHasPosRotLerp()) {
            return;
        }
        // A mirrored detached view flips the sign, so a roll of 15 becomes -15.
        final float applied = this.detached && Minecraft.getInstance().options.getCameraType().isMirrored() ? -roll : roll;
        // Rebuilds the quaternion in YXZ order from radians: yaw π minus yRot, pitch -xRot, roll
        // -applied; yRot 0, xRot 0 and roll 10 give π, 0 and about -0.1745.
        this.rotation.rotationYXZ((float) Math.PI - this.yRot * justreplay$TO_RADIANS, -this.xRot * justreplay$TO_RADIANS, -applied * justreplay$TO_RADIANS);
        // The direction vectors come from the rotation, so without this they would still point
        // along the unrolled view.
        FORWARDS.rotate(this.rotation, this.forwards);
        UP.rotate(this.rotation, this.up);
        LEFT.rotate(this.rotation, this.left);
        this.matrixPropertiesDirty |= 3;
    }

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void justreplay$fov(final float partialTicks, final CallbackInfoReturnable<Float> cir) {
        // Panoramic mode keeps vanilla's field of view.
        if(!this.isPanoramicMode) {
            justreplay$applyFov(true, cir);
        }
    }

    @Inject(method = "calculateHudFov", at = @At("RETURN"), cancellable = true)
    private void justreplay$hudFov(final float partialTicks, final CallbackInfoReturnable<Float> cir) {
        justreplay$applyFov(false, cir);
    }

    @Unique
    private static void justreplay$applyFov(final boolean usedConfiguredFov, final CallbackInfoReturnable<Float> cir) {
        // A null result keeps vanilla's value; otherwise the double is narrowed to float and
        // returned instead.
        final Double fov = ClientHooks.cameraFov(usedConfiguredFov);
        if(fov != null) {
            cir.setReturnValue((float) fov.doubleValue());
        }
    }

}
