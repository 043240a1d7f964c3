// Stand-in for the host's ClientboundClearDialogPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundClearDialogPacket() implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundClearDialogPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundClearDialogPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleClearDialog(this);
    }
}
