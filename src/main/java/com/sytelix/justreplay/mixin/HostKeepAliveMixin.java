package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The keep-alive watchdog of the host server.
 *
 * On a replay host server the keep-alive clock is pushed to the current time on every tick, so the connection is
 * never dropped for a keep-alive reply that does not come.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HostKeepAliveMixin {
    @Shadow @Final private MinecraftServer server;
    @Shadow private long keepAliveTime;

    /**
     * At HEAD the stamp is refreshed before the rest of tick can read keepAliveTime.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void justreplay$noKeepAliveOnHost(CallbackInfo ci) {
        // Only connections on a replay host server are touched; every other server keeps its
        // normal keep-alive handling.
        if (ReplaySession.isHostServer(this.server)) {
            this.keepAliveTime = Util.getMillis();
        }
    }
}
