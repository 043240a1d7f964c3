// Stand-in for the host's ClientboundContainerSetDataPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
    /**
     * The id and value go as varints here, unlike the real packet, which writes them as shorts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContainerSetDataPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.containerId());
        buf.writeVarInt(p.id());
        buf.writeVarInt(p.value());
    }, buf -> new ClientboundContainerSetDataPacket(
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerSetData(this);
    }
}
