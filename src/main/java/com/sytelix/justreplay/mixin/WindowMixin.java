package com.sytelix.justreplay.mixin;

import com.mojang.blaze3d.platform.Window;
import com.sytelix.justreplay.export.ExportRenderSize;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link ExportRenderSize} hold back framebuffer resizes of this window.
 */
@Mixin(Window.class)
public abstract class WindowMixin {
    @Inject(method = "onFramebufferResize", at = @At("HEAD"), cancellable = true)
    private void justreplay$holdResize(long w, int fbWidth, int fbHeight, CallbackInfo ci) {
        // Only resizes of this window's own handle are checked. When onWindowResize returns true,
        // the new framebuffer size is held back from vanilla.
        if (w == ((Window)(Object)this).handle() && ExportRenderSize.onWindowResize(fbWidth, fbHeight)) ci.cancel();
    }
}
