/*
 * Sends mouse button presses and scroll events through ClientHooks and cancels the rest of the
 * vanilla handler when a hook claims the event. Each injection sits just before the first call to
 * getOverlay or isSpectator in its handler. Vanilla code ahead of that call still runs first.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerHooksMixin {
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "onButton", cancellable = true,
        at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/client/Minecraft;getOverlay()Lnet/minecraft/client/gui/screens/Overlay;"))
    private void justreplay$onButton(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        // The raw button code and action are passed on; cancelling here skips everything the
        // handler does from this call onward.
        if (ClientHooks.cancelsMouse(button.button(), action)) ci.cancel();
    }

    /**
     * Scales the scroll like vanilla's onScroll does (discrete scrolling rounds to ±1) before asking the hooks
     * whether to cancel it.
     */
    @Inject(method = "onScroll", cancellable = true,
        at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/client/player/LocalPlayer;isSpectator()Z"))
    private void justreplay$onScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        boolean discrete = minecraft.options.discreteMouseScroll().get();
        double sensitivity = minecraft.options.mouseWheelSensitivity().get();
        // With discrete scrolling, a yOffset of 3.5 and a sensitivity of 0.5 give signum 1.0 × 0.5
        // = 0.5. Without it they give 3.5 × 0.5 = 1.75.
        double x = (discrete ? Math.signum(xOffset) : xOffset) * sensitivity;
        double y = (discrete ? Math.signum(yOffset) : yOffset) * sensitivity;
        if (ClientHooks.cancelsScroll(x, y)) ci.cancel();
    }
}
