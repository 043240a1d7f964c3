// Stand-in for the host's ClientboundBlockEventPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockEventPacket() implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBlockEventPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundBlockEventPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEvent(this);
    }
}
