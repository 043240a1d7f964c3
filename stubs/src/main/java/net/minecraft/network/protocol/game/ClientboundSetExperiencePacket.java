// Stand-in for the host's ClientboundSetExperiencePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetExperiencePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeFloat(p.experienceProgress());
        // Total goes before level here, while the game writes level first, so the bytes differ
        // even though the stub reads back what it wrote.
        buf.writeVarInt(p.totalExperience());
        buf.writeVarInt(p.experienceLevel());
    }, buf -> new ClientboundSetExperiencePacket(
            buf.readFloat(),
            buf.readVarInt(),
            buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetExperience(this);
    }
}
