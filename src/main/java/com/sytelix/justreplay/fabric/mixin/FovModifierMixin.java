/*
 * Forces the player's FOV modifier to 1 whenever ClientHooks asks for the lock.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fabric has no FOV-modifier event: holds the player's modifier at a neutral 1 while
 * {@link ClientHooks#locksFovModifier()} asks, as Forge and NeoForge do through theirs.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class FovModifierMixin {
    @Inject(method = "getFieldOfViewModifier", at = @At("RETURN"), cancellable = true)
    private void justreplay$lockFov(CallbackInfoReturnable<Float> cir) {
        // Injected at RETURN, so vanilla still computes its modifier and only the returned value
        // is swapped. When the lock is off, the original result passes through untouched.
        if (ClientHooks.locksFovModifier()) cir.setReturnValue(1.0F);
    }
}
