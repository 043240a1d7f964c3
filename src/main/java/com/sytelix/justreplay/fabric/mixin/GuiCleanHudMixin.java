/*
 * Cancels vanilla HUD render methods at their head when ClientHooks.hidesGuiLayer says so,
 * checking chat apart from the other layers.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiCleanHudMixin {

    /**
     * All listed layers share one check with both flags false; cancelling at HEAD skips the whole
     * method body.
     */
    @Inject(method = {"renderCameraOverlays", "renderCrosshair", "renderHotbarAndDecorations", "renderExperienceLevel",
        "renderEffects", "renderSleepOverlay", "renderDemoOverlay", "renderSavingIndicator"},
        at = @At("HEAD"), cancellable = true)
    private void justreplay$cleanHud(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        if (ClientHooks.hidesGuiLayer(false, false)) {
            ci.cancel();
        }
    }

    /**
     * Chat is asked with both flags true, so its answer can differ from the other layers'.
     */
    @Inject(method = "renderChat", at = @At("HEAD"), cancellable = true)
    private void justreplay$chat(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        if (ClientHooks.hidesGuiLayer(true, true)) {
            ci.cancel();
        }
    }
}
