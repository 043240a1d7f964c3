// Stand-in for the host's ClientboundSetHealthPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetHealthPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeFloat(p.health());
        buf.writeVarInt(p.food());
        buf.writeFloat(p.saturation());
    }, buf -> new ClientboundSetHealthPacket(
            buf.readFloat(),
            buf.readVarInt(),
            buf.readFloat()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetHealth(this);
    }
}
