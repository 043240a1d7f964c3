// Stand-in for the host's ClientboundPlayerInfoRemovePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerInfoRemovePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeCollection(p.profileIds(), FriendlyByteBuf::writeUUID);
    }, buf -> new ClientboundPlayerInfoRemovePacket(buf.readList(FriendlyByteBuf::readUUID)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerInfoRemove(this);
    }
}
