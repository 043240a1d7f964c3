/*
 * Reports every Sable UDP message the client channel handler reads to the replay code, without
 * changing how the handler then deals with it.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.SableCompat;

import io.netty.channel.ChannelHandlerContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Optional Sable hook for received UDP packets. */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.udp.handler.SableUDPChannelHandlerClient", remap = false)
public abstract class SableUdpPoseMixin {
    /**
     * Runs at the start of channelRead0 and cannot cancel it; require = 0 means a missing target
     * method does not fail loading.
     */
    @Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Ldev/ryanhcode/sable/network/udp/AddressedSableUDPPacket;)V",
        at = @At("HEAD"), require = 0, remap = false)
    private void justreplay$received(final ChannelHandlerContext context, final @Coerce Object message, final CallbackInfo ci) {
        // @Coerce lets the message arrive as Object, so this class needs no compile-time reference
        // to the Sable packet type.
        SableCompat.onUdpReceived(message);
    }
}
