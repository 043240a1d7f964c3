// Stand-in for the host's ClientboundChunkBatchFinishedPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundChunkBatchFinishedPacket(int batchSize) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundChunkBatchFinishedPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.batchSize());
    }, buf -> new ClientboundChunkBatchFinishedPacket(buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleChunkBatchFinished(this);
    }
}
