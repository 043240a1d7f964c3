// Stand-in for the host's ClientboundSetObjectivePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;

public record ClientboundSetObjectivePacket(String objectiveName, int method) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetObjectivePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUtf(p.objectiveName());
        // The method goes as a varint with nothing after it, while the game writes it as a byte
        // and, for some methods, follows it with the objective's display data.
        buf.writeVarInt(p.method());
    }, buf -> new ClientboundSetObjectivePacket(buf.readUtf(), buf.readVarInt()));

    public ClientboundSetObjectivePacket(Objective objective, int method) {
        this(objective.getName(), method);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetObjective(this);
    }
}
