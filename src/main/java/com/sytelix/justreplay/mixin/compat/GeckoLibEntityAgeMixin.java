package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the animatable age of entity render states with the replay's per-frame entity time
 * when called on the client thread and a replay time is available (non-negative).
 * {@code require = 0} keeps this inert if the method is absent.
 */
@Mixin(value = EntityRenderState.class, remap = false)
public abstract class GeckoLibEntityAgeMixin {

    @Inject(method = "getAnimatableAge()D",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$replayClock(CallbackInfoReturnable<Double> cir) {
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        // -1.0 is the fallback, so "no replay time" comes back negative and the original age is
        // kept.
        double ticks = ReplayCompat.geckoEntityFrameTime(-1.0);
        if (ticks >= 0) {
            cir.setReturnValue(ticks);
        }
    }
}
