/*
 * Hands each local packet the Sable UDP server is about to send to the replay code first, and
 * stops the normal send whenever that code takes the packet over.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.SableCompat;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Optional Sable hook. Applied only when its classes are present and silently skipped otherwise. */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.udp.SableUDPServer", remap = false)
public abstract class SableLocalPoseMixin {
    /**
     * Shadowed server field so the hook can pass the owning server along with the packet.
     */
    @Shadow @Final private MinecraftServer server;

    @Inject(method = "sendUDPPacketLocal(Ldev/ryanhcode/sable/network/udp/SableUDPPacket;)V",
        at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justreplay$sendLocal(final @Coerce Object packet, final CallbackInfo ci) {
        // A true return from SableCompat.onLocalSend cancels the original method before it sends
        // anything; false lets the send go ahead unchanged.
        if (SableCompat.onLocalSend(this.server, packet)) ci.cancel();
    }
}
