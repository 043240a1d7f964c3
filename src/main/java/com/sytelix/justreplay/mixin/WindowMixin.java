package com.sytelix.justreplay.mixin;

import com.mojang.blaze3d.platform.Window;
import com.sytelix.justreplay.export.ExportRenderSize;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ExportRenderSize} hold back framebuffer resizes of this window and report its real
 * screen size.
 */
@Mixin(Window.class)
public abstract class WindowMixin {
    @Inject(method = "onFramebufferResize", at = @At("HEAD"), cancellable = true)
    private void justreplay$holdResize(long w, int fbWidth, int fbHeight, CallbackInfo ci) {
        // Only resizes of this window's own handle are checked. When onWindowResize returns true,
        // the new framebuffer size is held back from vanilla.
        if (w == ((Window)(Object)this).handle() && ExportRenderSize.onWindowResize(fbWidth, fbHeight)) ci.cancel();
    }

    /** The screen keeps the real window's size while an export renders at another one. */
    @Inject(method = "getScreenWidth", at = @At("RETURN"), cancellable = true)
    private void justreplay$screenWidth(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(ExportRenderSize.screenWidth(cir.getReturnValueI()));
    }

    @Inject(method = "getScreenHeight", at = @At("RETURN"), cancellable = true)
    private void justreplay$screenHeight(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(ExportRenderSize.screenHeight(cir.getReturnValueI()));
    }
}
