/*
 * Routes screen changes and attack starts through ClientHooks before Minecraft handles them.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ClientHooks} refuse screens (inventory in a replay, any screen while exporting) and
 * attacks (a click in a replay spectates instead).
 */
@Mixin(Minecraft.class)
public abstract class MinecraftHooksMixin {
    /**
     * HEAD, so a refused screen leaves the current one open and untouched. Closing (a null screen)
     * is no screen opening: the tools are not told, only the replay's own check runs.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void justreplay$screen(Screen screen, CallbackInfo ci) {
        // A non-null screen is checked with cancelsScreenOpening, and closing with
        // cancelsScreen(null). Either check returning true cancels the whole setScreen call, as
        // when the inventory is opened during a replay.
        if (screen != null ? ClientHooks.cancelsScreenOpening(screen) : ClientHooks.cancelsScreen(null)) ci.cancel();
    }

    /** A cancelled attack reports that nothing was hit. */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void justreplay$attack(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value cancels startAttack at HEAD, so none of its body runs.
        if (ClientHooks.cancelsAttack()) cir.setReturnValue(false);
    }
}
