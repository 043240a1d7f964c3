// Stand-in for the host's ClientboundSetDisplayObjectivePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

public record ClientboundSetDisplayObjectivePacket(DisplaySlot slot, String objectiveName) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetDisplayObjectivePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeEnum(p.slot());
        buf.writeUtf(p.objectiveName());
    }, buf -> new ClientboundSetDisplayObjectivePacket(buf.readEnum(DisplaySlot.class), buf.readUtf()));

    public ClientboundSetDisplayObjectivePacket(DisplaySlot slot, Objective objective) {
        this(slot, objective == null ? "" : objective.getName());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetDisplayObjective(this);
    }
}
