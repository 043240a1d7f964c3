// Stand-in for the host's ClientboundStopSoundPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundStopSoundPacket() implements Packet<ClientGamePacketListener> {
    /**
     * Writes and reads no bytes, unlike the real packet, which carries an optional sound name and
     * source.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundStopSoundPacket> STREAM_CODEC = StreamCodec.unit(new ClientboundStopSoundPacket());

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleStopSound(this);
    }
}
