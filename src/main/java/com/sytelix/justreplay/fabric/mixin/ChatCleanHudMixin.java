/*
 * Skips the whole render method of class_338 at its head whenever ClientHooks.hidesGuiLayer(true,
 * true) answers true, so none of that method's drawing reaches the screen for that frame.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatCleanHudMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void justreplay$chat(class_332 graphics, int tickCount, int mouseX, int mouseY, CallbackInfo ci) {
        // The hook is asked again on every render call and nothing is kept here, so drawing
        // resumes on the first frame it answers false.
        if (ClientHooks.hidesGuiLayer(true, true)) {
            ci.cancel();
        }
    }
}
