/*
 * Hooks both ends of every Connection: what arrives and what is sent. The receiving flow tells the
 * client end from the server end, so one mixin serves both. Received clientbound packets are
 * copied to Recorder, and sends are filtered against ReplaySession and ReplayCompat.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.ReplaySession;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The recording and replay hooks on a connection's receive and send paths.
 *
 * A client connection (one that receives clientbound packets) shows every received packet to the
 * recorder and drops its outgoing packets while a replay plays on it; a server connection stays
 * silent while it is the replay host's.
 */
@Mixin(Connection.class)
public abstract class ConnectionHooksMixin {
    /**
     * The direction this connection receives: CLIENTBOUND marks the client end, SERVERBOUND the
     * server end.
     */
    @Shadow @Final private PacketFlow receiving;

    /**
     * On the network thread, before the packet is queued for its listener.
     */
    @Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;)V",
            at = @At("HEAD"))
    private void justreplay$onReceived(ChannelHandlerContext context, Packet<?> packet, CallbackInfo ci) {
        if (this.receiving == PacketFlow.CLIENTBOUND) {
            // Called for every received clientbound packet, together with the connection it
            // arrived on.
            Recorder.onPacketReceived((Connection) (Object) this, packet);
        }
    }

    /**
     * A live client's packets pass by the integrations; during a replay the replay connection
     * sends nothing and the integrations' requests are dropped on any connection.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void justreplay$onSend(Packet<?> packet, CallbackInfo ci) {
        if (this.receiving == PacketFlow.SERVERBOUND) {
            // The host's packets would reach the replay client beside the replayed ones.
            if (ReplaySession.isHostSilenced()) ci.cancel();
        } else if (ReplaySession.current() == null) {
            // With no replay session, nothing is cancelled; ReplayCompat only observes the
            // outgoing packet.
            ReplayCompat.onLiveServerbound(packet);
        } else if (ReplaySession.shouldBlock((Connection) (Object) this) || ReplayCompat.blockServerbound(packet)) {
            // The || stops at the first true test, so blockServerbound is asked only when the
            // connection itself is not blocked.
            ci.cancel();
        }
    }
}
