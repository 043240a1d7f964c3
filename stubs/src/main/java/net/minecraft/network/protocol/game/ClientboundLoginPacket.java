// Stand-in for the host's ClientboundLoginPacket: the join state of a player, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundLoginPacket(int playerId, boolean hardcore, Set<ResourceKey<Level>> levels, int maxPlayers,
        int chunkRadius, int simulationDistance, boolean reducedDebugInfo, boolean showDeathScreen,
        boolean doLimitedCrafting, CommonPlayerSpawnInfo commonPlayerSpawnInfo, boolean enforcesSecureChat)
        implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLoginPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeInt(p.playerId());
        buf.writeBoolean(p.hardcore());
        buf.writeCollection(p.levels(), (b, key) -> b.writeIdentifier(key.identifier()));
        buf.writeVarInt(p.maxPlayers());
        buf.writeVarInt(p.chunkRadius());
        buf.writeVarInt(p.simulationDistance());
        buf.writeBoolean(p.reducedDebugInfo());
        buf.writeBoolean(p.showDeathScreen());
        buf.writeBoolean(p.doLimitedCrafting());
        CommonPlayerSpawnInfo.STREAM_CODEC.encode(buf, p.commonPlayerSpawnInfo());
        buf.writeBoolean(p.enforcesSecureChat());
    }, buf -> new ClientboundLoginPacket(
            buf.readInt(),
            buf.readBoolean(),
            new LinkedHashSet<>(buf.readList((FriendlyByteBuf b) -> ResourceKey.create(Registries.DIMENSION, b.readIdentifier()))),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean(),
            CommonPlayerSpawnInfo.STREAM_CODEC.decode(buf),
            buf.readBoolean()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
