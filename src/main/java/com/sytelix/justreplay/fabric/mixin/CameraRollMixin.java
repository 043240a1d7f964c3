/*
 * Rebuilds the camera quaternion field_21518 after setup whenever ClientHooks.cameraRoll returns a
 * roll. It then re-derives the three instance vectors from the three static ones. The hook is read
 * once per setup call, and nothing is kept between calls.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the replay camera roll by rebuilding the camera orientation, with roll, at the end of
 * setup.
 */
@Mixin(class_4184.class)
public abstract class CameraRollMixin {

    /**
     * Degree-to-radian factor; for example, 90 degrees times this gives about 1.5708.
     */
    @Unique private static final float justreplay$TO_RADIANS = ((float) Math.PI / 180F);

    @Shadow @Final private static Vector3f field_52123;
    @Shadow @Final private static Vector3f field_52124;
    @Shadow @Final private static Vector3f field_52125;

    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;
    @Shadow @Final private Quaternionf field_21518;
    @Shadow private float field_18717;
    @Shadow private float field_18718;

    /**
     * Runs at RETURN so it overwrites the orientation setup has just written.
     */
    @Inject(method = "setup", at = @At("RETURN"))
    private void justreplay$roll(class_1922 level, class_1297 entity, boolean detached, boolean mirrored,
            float partialTick, CallbackInfo ci) {
        Float roll = ClientHooks.cameraRoll();
        // A null roll keeps setup's own orientation, as does an attached view of a class_1309
        // whose method_6113 returns true.
        if (roll == null || (!detached && entity instanceof class_1309 living && living.method_6113())) {
            return;
        }
        // The mirrored third-person view flips the roll sign.
        float applied = detached && mirrored ? -roll : roll;
        // With field_18718 at 0, field_18717 at 0 and an applied roll of 10 degrees, the angles
        // passed are π, 0 and about -0.1745 radians.
        this.field_21518.rotationYXZ((float) Math.PI - this.field_18718 * justreplay$TO_RADIANS,
                -this.field_18717 * justreplay$TO_RADIANS, -applied * justreplay$TO_RADIANS);
        // Each static vector is rotated by the new quaternion into its instance vector, so these
        // steps must come after the quaternion is rebuilt.
        field_52123.rotate(this.field_21518, this.field_18714);
        field_52124.rotate(this.field_21518, this.field_18715);
        field_52125.rotate(this.field_21518, this.field_18716);
    }
}
