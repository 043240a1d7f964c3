// Stand-in for the host's ClientboundShowDialogPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundShowDialogPacket() implements Packet<ClientGamePacketListener> {
    /**
     * Sends no dialog, unlike the game's packet, which carries one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundShowDialogPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundShowDialogPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleShowDialog(this);
    }
}
