/*
 * Stops the client from ticking entities that ClientHooks claims, so only the replay's own
 * animation moves them.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the client tick of the entities {@link ClientHooks#cancelsEntityTick} holds (actors in a
 * replay, which the animator moves).
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelTickMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void justreplay$entityTick(Entity entity, CallbackInfo ci) {
        // Cancelled at HEAD, so none of tickNonPassenger runs for such an entity; other entities
        // tick as usual.
        if (ClientHooks.cancelsEntityTick(entity)) ci.cancel();
    }
}
