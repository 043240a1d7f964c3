package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.client.Frames;
import com.sytelix.justreplay.fabric.FabricRenderHooks;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiRenderHooksMixin {

    /**
     * Runs at RETURN so the hook draws over what render drew. The incoming delta tracker is ignored
     * so the hook follows the freeze.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void justreplay$hud(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        FabricRenderHooks.onHud(graphics, Frames.partialTick());
    }
}
