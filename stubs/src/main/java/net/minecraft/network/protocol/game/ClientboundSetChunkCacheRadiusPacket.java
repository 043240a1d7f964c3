// Stand-in for the host's ClientboundSetChunkCacheRadiusPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheRadiusPacket(int radius) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetChunkCacheRadiusPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.radius());
    }, buf -> new ClientboundSetChunkCacheRadiusPacket(buf.readVarInt()));

    public int getRadius() {
        return radius;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetChunkCacheRadius(this);
    }
}
