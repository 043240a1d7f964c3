// Stand-in for the host's ClientboundPingPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundPingPacket(int id) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPingPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeInt(p.id());
    }, buf -> new ClientboundPingPacket(buf.readInt()));

    public int getId() {
        return id;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePing(this);
    }
}
