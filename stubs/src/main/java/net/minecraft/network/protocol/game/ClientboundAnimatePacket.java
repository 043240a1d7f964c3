// Stand-in for the host's ClientboundAnimatePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundAnimatePacket(int id, int action) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundAnimatePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.id());
        // A varint here; the game writes the action as one unsigned byte.
        buf.writeVarInt(p.action());
    }, buf -> new ClientboundAnimatePacket(buf.readVarInt(), buf.readVarInt()));

    public ClientboundAnimatePacket(Entity entity, int action) {
        this(entity.getId(), action);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAnimate(this);
    }
}
