// Stand-in for the host's ClientboundTransferPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundTransferPacket(String host, int port) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTransferPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUtf(p.host());
        buf.writeVarInt(p.port());
    }, buf -> new ClientboundTransferPacket(buf.readUtf(), buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleTransfer(this);
    }
}
