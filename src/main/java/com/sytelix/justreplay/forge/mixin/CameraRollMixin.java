/*
 * After Camera.alignWithEntity has positioned the camera, adds the roll from
 * ClientHooks.cameraRoll to the camera's rotation. It reports the roll actually used to
 * ForgeClient, and reports 0 whenever no roll is applied.
 */
package com.sytelix.justreplay.forge.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;
import com.sytelix.justreplay.forge.ForgeClient;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.entity.vehicle.minecart.NewMinecartBehavior;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rolls the camera by the replay's camera roll, unless sleeping or in a lerping minecart. */
@Mixin(Camera.class)
public abstract class CameraRollMixin {

    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private Entity entity;
    @Shadow private boolean detached;

    @Shadow
    public abstract void setRotation(float yaw, float pitch, float roll);

    @Inject(method = "alignWithEntity", at = @At("RETURN"))
    private void justreplay$roll(float partialTicks, CallbackInfo ci) {
        Float roll = ClientHooks.cameraRoll();
        // Roll is skipped when none is requested, when a sleeping living entity is viewed from
        // first person, or when riding a minecart with new behaviour whose position and rotation
        // lerp is pending.
        if (roll == null
                || (!detached
                        && entity instanceof LivingEntity livingEntity
                        && livingEntity.isSleeping())
                || (entity.isPassenger()
                        && entity.getVehicle() instanceof Minecart minecart
                        && minecart.getBehavior() instanceof NewMinecartBehavior behavior
                        && behavior.cartHasPosRotLerp())) {
            ForgeClient.setCameraRoll(0.0F);
            return;
        }
        // The sign flips with the view: a roll of 10 becomes -10 normally, but stays 10 when the
        // camera is detached and the camera type is mirrored.
        float applied =
                detached && Minecraft.getInstance().options.getCameraType().isMirrored()
                        ? roll.floatValue()
                        : -roll.floatValue();
        // The yaw and pitch that alignWithEntity just set are passed back unchanged, so only the
        // roll differs.
        setRotation(yRot, xRot, applied);
        // ForgeClient receives the signed value that was applied, not the raw requested roll.
        ForgeClient.setCameraRoll(applied);
    }
}
