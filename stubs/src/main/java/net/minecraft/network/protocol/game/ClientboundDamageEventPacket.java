// Stand-in for the host's ClientboundDamageEventPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * Only the entity id is carried, unlike the real packet, which also carries the damage source
 * type, its causing and direct entities and an optional position.
 */
public record ClientboundDamageEventPacket(int entityId) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDamageEventPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.entityId());
    }, buf -> new ClientboundDamageEventPacket(buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleDamageEvent(this);
    }
}
