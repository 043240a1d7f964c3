// Stand-in for the host's ClientboundAddEntityPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data, Vec3 movement, double yHeadRot) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundAddEntityPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.id());
        buf.writeUUID(p.uuid());
        buf.writeDouble(p.x());
        buf.writeDouble(p.y());
        buf.writeDouble(p.z());
        // Angles go out as floats and the head yaw as a double here, whereas the game packs each
        // angle into a single byte.
        buf.writeFloat(p.xRot());
        buf.writeFloat(p.yRot());
        buf.writeVarInt(BuiltInRegistries.ENTITY_TYPE.getId(p.type()));
        buf.writeVarInt(p.data());
        ByteBufCodecs.VEC3.encode(buf, p.movement());
        buf.writeDouble(p.yHeadRot());
    }, buf -> new ClientboundAddEntityPacket(
            buf.readVarInt(),
            buf.readUUID(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readFloat(),
            buf.readFloat(),
            BuiltInRegistries.ENTITY_TYPE.byId(buf.readVarInt()),
            buf.readVarInt(),
            ByteBufCodecs.VEC3.decode(buf),
            buf.readDouble()));

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
