// Stand-in for the host's ClientboundOpenSignEditorPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * This stub has no fields and a codec that writes nothing, while the real packet carries the
 * sign's position and side.
 */
public record ClientboundOpenSignEditorPacket() implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenSignEditorPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundOpenSignEditorPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenSignEditor(this);
    }
}
