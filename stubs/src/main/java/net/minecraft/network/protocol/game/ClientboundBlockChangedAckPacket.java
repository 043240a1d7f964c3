// Stand-in for the host's ClientboundBlockChangedAckPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockChangedAckPacket(int sequence) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBlockChangedAckPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.sequence());
    }, buf -> new ClientboundBlockChangedAckPacket(buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockChangedAck(this);
    }
}
