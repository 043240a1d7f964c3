/*
 * Both injections run at the head of their target and share one helper that asks ReplaySession
 * about the shadowed level's server. They act only when that server is the replay host and has
 * stopped running; in every other case vanilla runs unchanged.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips chunk work and chunk saving on the replay host server once it is no longer running.
 */
@Mixin(ChunkMap.class)
public abstract class HostChunkMapMixin {
    @Shadow @Final ServerLevel level;

    /**
     * True only for the host server once isRunning turns false; a running host or any other server
     * gives false.
     */
    private boolean justreplay$hostStopping() {
        return ReplaySession.isHostServer(level.getServer()) && !level.getServer().isRunning();
    }

    @Inject(method = "hasWork", at = @At("HEAD"), cancellable = true)
    private void justreplay$noWorkWhenHostStops(CallbackInfoReturnable<Boolean> cir) {
        // Answering false tells callers there is no pending chunk work, so they stop waiting on
        // it.
        if (justreplay$hostStopping()) cir.setReturnValue(false);
    }

    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true)
    private void justreplay$noSaveWhenHostStops(boolean flush, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole save, whatever the flush argument is.
        if (justreplay$hostStopping()) ci.cancel();
    }
}
