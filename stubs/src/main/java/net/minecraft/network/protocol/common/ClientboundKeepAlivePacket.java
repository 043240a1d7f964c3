// Stand-in for the host's ClientboundKeepAlivePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundKeepAlivePacket(long id) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundKeepAlivePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeLong(p.id());
    }, buf -> new ClientboundKeepAlivePacket(buf.readLong()));

    public long getId() {
        return id;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleKeepAlive(this);
    }
}
