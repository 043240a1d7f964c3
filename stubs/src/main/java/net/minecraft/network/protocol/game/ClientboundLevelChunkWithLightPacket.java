// Stand-in for the host's ClientboundLevelChunkWithLightPacket: a chunk column's position (the stand-in's chunks carry no block data), a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public record ClientboundLevelChunkWithLightPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.x());
        buf.writeVarInt(p.z());
    }, buf -> new ClientboundLevelChunkWithLightPacket(buf.readVarInt(), buf.readVarInt()));

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this(chunk.getPos().x(), chunk.getPos().z());
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
