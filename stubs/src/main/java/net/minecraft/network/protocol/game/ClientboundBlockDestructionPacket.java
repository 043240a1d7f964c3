// Stand-in for the host's ClientboundBlockDestructionPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * Lacks the game's block position, and progress goes as a varint, not a byte.
 */
public record ClientboundBlockDestructionPacket(int id, int progress) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBlockDestructionPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.id());
        buf.writeVarInt(p.progress());
    }, buf -> new ClientboundBlockDestructionPacket(buf.readVarInt(), buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockDestruction(this);
    }
}
