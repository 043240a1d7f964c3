// Stand-in for the host's PlayerList: the server's players and its view and simulation distance, written from the mod's calls.
package net.minecraft.server.players;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private int viewDistance;
    private int simulationDistance;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Logs the player in on that connection: the login, its tab list entry, the tick state, time
     * and weather, the spawn chunks, its position at the spawn, then the entities already there.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        // Every player joins in the overworld at its spawn with both rotations zero, whereas the
        // game first restores the player's saved level, position and rotation.
        ServerLevel level = server.overworld();
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player);
        player.connection = listener;
        server.getConnection().addConnection(connection);
        Vec3 spawn = level.getSpawnPos();
        player.snapTo(spawn.x, spawn.y, spawn.z, 0.0F, 0.0F);
        players.add(player);
        level.addNewPlayer(player);
        listener.send(new ClientboundLoginPacket(player.getId(), false, Set.of(Level.OVERWORLD), 1, viewDistance,
                simulationDistance, false, true, false,
                new CommonPlayerSpawnInfo(level.dimensionTypeRegistration(), level.dimension(), server.getSeed(),
                        server.getDefaultGameType(), null, false, true, Optional.empty(), 0, -63),
                false));
        // Only the joining player gets this tab list entry; the game also sends it to everyone
        // already online and sends the joiner the entries of the others.
        listener.send(new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY),
                List.of(new ClientboundPlayerInfoUpdatePacket.Entry(player.getUUID(), player.getGameProfile(), true, 0,
                        server.getDefaultGameType(), null, true, 0))));
        listener.send(new ClientboundTickingStatePacket(level.tickRateManager().tickrate(), level.tickRateManager().isFrozen()));
        listener.send(server.timePacket());
        if (level.isRaining()) {
            listener.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0.0F));
            listener.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, level.getRainLevel(1.0F)));
            listener.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE,
                    level.getThunderLevel(1.0F) / level.getRainLevel(1.0F)));
        }
        // The game streams chunks around a player as they load; here the spawn square is sent
        // once, whatever the player's position or view distance.
        for (int x = -ServerLevel.SPAWN_CHUNK_RADIUS; x <= ServerLevel.SPAWN_CHUNK_RADIUS; x++) {
            for (int z = -ServerLevel.SPAWN_CHUNK_RADIUS; z <= ServerLevel.SPAWN_CHUNK_RADIUS; z++) {
                listener.send(new ClientboundLevelChunkWithLightPacket(level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false),
                        level.getLightEngine(), null, null));
            }
        }
        listener.send(new ClientboundTeleportEntityPacket(player.getId(), player.position(), Vec3.ZERO, player.getYRot(),
                player.getXRot(), true));
        for (Entity entity : level.getAllEntities()) {
            if (entity != player) {
                listener.send(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(),
                        entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), 0, entity.getDeltaMovement(),
                        entity.getYHeadRot()));
            }
        }
    }

    public void setViewDistance(int viewDistance) {
        // Only stored for later login packets; the game also sends the new distance to online
        // clients.
        this.viewDistance = viewDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
