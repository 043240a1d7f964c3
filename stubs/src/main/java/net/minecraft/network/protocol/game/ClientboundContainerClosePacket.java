// Stand-in for the host's ClientboundContainerClosePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContainerClosePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.containerId());
    }, buf -> new ClientboundContainerClosePacket(buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
