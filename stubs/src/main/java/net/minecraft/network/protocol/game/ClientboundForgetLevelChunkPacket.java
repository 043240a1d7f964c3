// Stand-in for the host's ClientboundForgetLevelChunkPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundForgetLevelChunkPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // The position is written as two varints, unlike the real packet, which packs the chunk
        // position into one long.
        buf.writeVarInt(p.pos().x()); buf.writeVarInt(p.pos().z());
    }, buf -> new ClientboundForgetLevelChunkPacket(new ChunkPos(buf.readVarInt(), buf.readVarInt())));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleForgetLevelChunk(this);
    }
}
