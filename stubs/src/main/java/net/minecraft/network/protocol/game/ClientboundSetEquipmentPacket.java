// Stand-in for the host's ClientboundSetEquipmentPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEquipmentPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.entity());
        // Prefixes a count and writes each slot as an enum varint, while the game writes no count
        // and packs each slot ordinal into a byte whose top bit marks that more slots follow.
        buf.writeCollection(p.slots(), (b, pair) -> { b.writeEnum(pair.getFirst()); ByteBufCodecs.ITEM_STACK.encode(b, pair.getSecond()); });
    }, buf -> new ClientboundSetEquipmentPacket(buf.readVarInt(), buf.readList(b -> Pair.of(b.readEnum(EquipmentSlot.class), ByteBufCodecs.ITEM_STACK.decode(b)))));

    public int getEntity() {
        return entity;
    }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() {
        return slots;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEquipment(this);
    }
}
