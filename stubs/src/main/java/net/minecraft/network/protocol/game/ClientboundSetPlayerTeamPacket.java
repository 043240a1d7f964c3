// Stand-in for the host's ClientboundSetPlayerTeamPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.PlayerTeam;

public record ClientboundSetPlayerTeamPacket(String name, int method) implements Packet<ClientGamePacketListener> {
    /**
     * Only the team name and method travel, unlike the real packet, which also sends the team's
     * parameters and member names.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetPlayerTeamPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUtf(p.name());
        buf.writeVarInt(p.method());
    }, buf -> new ClientboundSetPlayerTeamPacket(buf.readUtf(), buf.readVarInt()));

    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(PlayerTeam team, boolean add) {
        return new ClientboundSetPlayerTeamPacket(team.getName(), add ? 0 : 2);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetPlayerTeam(this);
    }
}
