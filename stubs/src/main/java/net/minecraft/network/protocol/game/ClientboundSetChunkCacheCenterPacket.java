// Stand-in for the host's ClientboundSetChunkCacheCenterPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetChunkCacheCenterPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.x());
        buf.writeVarInt(p.z());
    }, buf -> new ClientboundSetChunkCacheCenterPacket(buf.readVarInt(), buf.readVarInt()));

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetChunkCacheCenter(this);
    }
}
