// Stand-in for the host's ClientboundUpdateAttributesPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> values) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundUpdateAttributesPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.entityId());
        buf.writeCollection(p.values(), (b, a) -> { b.writeIdentifier(a.attribute()); b.writeDouble(a.base()); });
    }, buf -> {
        int entityId = buf.readVarInt();
        List<AttributeSnapshot> values = buf.readList(b -> new AttributeSnapshot(b.readIdentifier(), b.readDouble()));
        return new ClientboundUpdateAttributesPacket(entityId, values);
    });

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) {
        // Puts each attribute's current value in base and drops its modifiers, unlike the real
        // packet, which sends the base value and the modifiers apart.
        this(entityId, attributes.stream().map(a -> new AttributeSnapshot(
                ((Holder.Reference<?>) a.getAttribute()).key().identifier(), a.getValue())).toList());
    }

    /** One attribute's registry id and value. */
    public record AttributeSnapshot(Identifier attribute, double base) {
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateAttributes(this);
    }
}
