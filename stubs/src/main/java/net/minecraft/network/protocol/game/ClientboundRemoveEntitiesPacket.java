// Stand-in for the host's ClientboundRemoveEntitiesPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(List<Integer> entityIds) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRemoveEntitiesPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeCollection(p.entityIds(), FriendlyByteBuf::writeVarInt);
    }, buf -> new ClientboundRemoveEntitiesPacket(buf.readList(FriendlyByteBuf::readVarInt)));

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this(java.util.Arrays.stream(entityIds).boxed().toList());
    }

    /**
     * Returns a boxed List, where the game's getter returns a fastutil IntList.
     */
    public List<Integer> getEntityIds() {
        return entityIds;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRemoveEntities(this);
    }
}
