// Stand-in for the host's ClientboundRotateHeadPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundRotateHeadPacket(int entityId, byte yHeadRot) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRotateHeadPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.entityId());
        buf.writeByte(p.yHeadRot());
    }, buf -> new ClientboundRotateHeadPacket(buf.readVarInt(), buf.readByte()));

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this(entity.getId(), yHeadRot);
    }

    public byte getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRotateHead(this);
    }
}
