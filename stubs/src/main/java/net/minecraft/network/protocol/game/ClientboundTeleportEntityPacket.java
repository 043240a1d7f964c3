// Stand-in for the host's ClientboundTeleportEntityPacket: an entity's new position, motion and rotation (relative flags are not carried), a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.phys.Vec3;

public record ClientboundTeleportEntityPacket(int id, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, boolean onGround) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTeleportEntityPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.id());
        ByteBufCodecs.VEC3.encode(buf, p.position());
        ByteBufCodecs.VEC3.encode(buf, p.deltaMovement());
        buf.writeFloat(p.yRot());
        buf.writeFloat(p.xRot());
        buf.writeBoolean(p.onGround());
    }, buf -> new ClientboundTeleportEntityPacket(
            buf.readVarInt(),
            ByteBufCodecs.VEC3.decode(buf),
            ByteBufCodecs.VEC3.decode(buf),
            buf.readFloat(),
            buf.readFloat(),
            buf.readBoolean()));

    /**
     * The relatives set is dropped, unlike the real packet, which keeps it and sends which values
     * are relative.
     */
    public static ClientboundTeleportEntityPacket teleport(int id, PositionMoveRotation change, Set<?> relatives, boolean onGround) {
        return new ClientboundTeleportEntityPacket(id, change.position(), change.deltaMovement(), change.yRot(), change.xRot(), onGround);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleTeleportEntity(this);
    }
}
