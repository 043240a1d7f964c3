// Stand-in for the host's ClientboundSetPassengersPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundSetPassengersPacket(int vehicle, List<Integer> passengers) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.vehicle());
        buf.writeCollection(p.passengers(), FriendlyByteBuf::writeVarInt);
    }, buf -> new ClientboundSetPassengersPacket(buf.readVarInt(), buf.readList(FriendlyByteBuf::readVarInt)));

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.getId(), vehicle.getPassengers().stream().map(Entity::getId).toList());
    }

    public int getVehicle() {
        return vehicle;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetPassengers(this);
    }
}
