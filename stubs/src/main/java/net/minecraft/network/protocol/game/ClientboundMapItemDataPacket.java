// Stand-in for the host's ClientboundMapItemDataPacket: a map's id, scale, lock and colour patch, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Decorations are not carried; the colour patch is. */
public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, List<MapDecoration> decorations,
        MapItemSavedData.MapPatch colorPatch) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMapItemDataPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.mapId().id());
        buf.writeByte(p.scale());
        buf.writeBoolean(p.locked());
        // The patch is always written, so a null colorPatch fails here, unlike the real packet,
        // which makes both the decorations and the patch optional.
        MapItemSavedData.MapPatch patch = p.colorPatch();
        buf.writeVarInt(patch.startX());
        buf.writeVarInt(patch.startY());
        buf.writeVarInt(patch.width());
        buf.writeVarInt(patch.height());
        buf.writeByteArray(patch.mapColors());
    }, buf -> new ClientboundMapItemDataPacket(new MapId(buf.readVarInt()), buf.readByte(), buf.readBoolean(), List.of(),
            new MapItemSavedData.MapPatch(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readByteArray())));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMapItemData(this);
    }
}
