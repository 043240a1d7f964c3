// Stand-in for the host's ClientboundCustomPayloadPacket: its payload, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomPayloadPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        CustomPacketPayload.write(buf, p.payload());
    }, buf -> new ClientboundCustomPayloadPacket(CustomPacketPayload.read(buf)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
