/*
 * Targets Jade's tick handler by name, so this mod loads without Jade present. The injection fires
 * only when that class exists and the method matches.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.CompatTargets;
import com.sytelix.justreplay.compat.JadeCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Jade's tooltip in a replay: while {@link JadeCompat#tooltipHidden()} holds, each client tick
 * of Jade's tick handler clears its tooltip and is skipped. {@code require = 0} keeps this inert if
 * Jade is absent or the class moves.
 */
@Pseudo
@Mixin(targets = "snownee.jade.overlay.WailaTickHandler", remap = false)
public abstract class JadeTickHandlerMixin {

    /** Only where Jade's integration is active on this loader. */
    @Inject(method = "tickClient()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$hideTooltip(CallbackInfo ci) {
        // isActive is checked first, so JadeCompat is not consulted where Jade's integration is
        // off.
        if (CompatTargets.isActive("jade") && JadeCompat.tooltipHidden()) {
            // Passes the handler instance itself, so JadeCompat can clear that handler's tooltip.
            JadeCompat.clearTooltip(this);
            // Skips the rest of Jade's tick for this call.
            ci.cancel();
        }
    }
}
