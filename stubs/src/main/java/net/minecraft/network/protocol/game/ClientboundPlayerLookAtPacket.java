// Stand-in for the host's ClientboundPlayerLookAtPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerLookAtPacket() implements Packet<ClientGamePacketListener> {
    /**
     * Writes and reads no bytes in this stub, while the game's packet carries the target position,
     * the anchors and an optional target entity.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerLookAtPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundPlayerLookAtPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerLookAt(this);
    }
}
