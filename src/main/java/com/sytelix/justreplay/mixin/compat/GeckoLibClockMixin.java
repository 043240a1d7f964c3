package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Feeds GeckoLib's animation clock the replay's monotonic animation ticks when called on the
 * client thread and a replay clock is available (non-negative). {@code require = 0} keeps this
 * inert if GeckoLib is absent or the class moves.
 */
@Pseudo
@Mixin(targets = "com.geckolib.util.ClientUtil", remap = false)
public abstract class GeckoLibClockMixin {

    /**
     * The Float argument is ignored, because the replay clock replaces whatever GeckoLib would
     * compute from it.
     */
    @Inject(method = "getCurrentTick(Ljava/lang/Float;)D",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$replayClock(CallbackInfoReturnable<Double> cir) {
        // Calls off the client thread always get GeckoLib's own value.
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        double ticks = ReplayCompat.monotonicAnimTicks();
        // A negative value means there is no replay clock, so GeckoLib computes the tick as usual.
        if (ticks >= 0) {
            cir.setReturnValue(ticks);
        }
    }
}
