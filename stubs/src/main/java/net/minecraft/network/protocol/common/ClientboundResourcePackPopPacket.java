// Stand-in for the host's ClientboundResourcePackPopPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * The game's packet is handled through ClientCommonPacketListener; this stub binds it to
 * ClientGamePacketListener instead.
 */
public record ClientboundResourcePackPopPacket(Optional<UUID> id) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundResourcePackPopPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeNullable(p.id().orElse(null), FriendlyByteBuf::writeUUID);
    }, buf -> new ClientboundResourcePackPopPacket(Optional.ofNullable(buf.readNullable(FriendlyByteBuf::readUUID))));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleResourcePackPop(this);
    }
}
