// Stand-in for the host's ClientboundServerLinksPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundServerLinksPacket() implements Packet<ClientGamePacketListener> {
    /**
     * Sends no links, unlike the game's packet, which carries a list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundServerLinksPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundServerLinksPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleServerLinks(this);
    }
}
