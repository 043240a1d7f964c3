// Stand-in for the host's ClientPacketListener: the client side of a game connection, its handlers doing the plain thing.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.scores.Scoreboard;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final RegistryAccess registryAccess = registries();
    private final Object connectionType = new Object();
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Set<PlayerInfo> listedPlayers = new LinkedHashSet<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private Set<ResourceKey<Level>> levels = Set.of();
    private ClientLevel level;
    private int serverChunkRadius = 3;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.setListener(this);
    }

    /** The built-in registries and the synced ones the mod reads: one world clock, the overworld's. */
    private static RegistryAccess registries() {
        MappedRegistry<Registry<?>> root = new MappedRegistry<>(BuiltInRegistries.REGISTRY.key());
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            root.register(ResourceKey.create(root.key(), registry.key().identifier()), registry);
        }
        MappedRegistry<WorldClock> clocks = new MappedRegistry<>(Registries.WORLD_CLOCK);
        clocks.register(ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld")), new WorldClock());
        root.register(ResourceKey.create(root.key(), Registries.WORLD_CLOCK.identifier()), clocks);
        return RegistryAccess.fromRegistryOfRegistries(root);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Tells this connection apart from others that share the same registries. */
    public Object getConnectionType() {
        return connectionType;
    }

    public Scoreboard scoreboard() {
        return scoreboard;
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }

    public int getServerChunkRadius() {
        return serverChunkRadius;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return listedPlayers;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        // Handlers here run on the calling thread; the game's handlers first move onto the client
        // thread (PacketUtils.ensureRunningOnSameThread) before touching the level.
        levels = packet.levels();
        serverChunkRadius = packet.chunkRadius();
        startLevel(packet.playerId(), packet.commonPlayerSpawnInfo());
        stubs.launch.LoaderHooks.get().loggedIn(this);
    }

    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        LocalPlayer old = minecraft.player;
        // A new level and player are made even when the dimension stays the same, and the packet's
        // keep-data flags are ignored; the game's handler keeps its level in the same dimension.
        startLevel(old != null ? old.getId() : 0, packet.commonPlayerSpawnInfo());
    }

    /** A new level with the local player in it, in the spawn info's game mode. */
    private void startLevel(int playerId, CommonPlayerSpawnInfo spawn) {
        level = new ClientLevel(this, new ClientLevel.ClientLevelData(), spawn.dimension());
        minecraft.level = level;
        LocalPlayer player = new LocalPlayer(level, this, minecraft.getGameProfile());
        player.setId(playerId);
        level.addEntity(player);
        minecraft.player = player;
        minecraft.setCameraEntity(player);
        if (minecraft.gameMode == null) {
            minecraft.gameMode = new MultiPlayerGameMode();
        }
        minecraft.gameMode.setLocalMode(spawn.gameType());
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity;
        if (packet.type() == EntityType.PLAYER) {
            PlayerInfo info = playerInfoMap.get(packet.getUUID());
            if (info == null) {
                return;
            }
            entity = new RemotePlayer(level, info.getProfile());
        } else {
            entity = packet.type().create(level, EntitySpawnReason.LOAD);
            if (entity == null) {
                return;
            }
        }
        // recreateFromPacket is never called, so type-specific packet data (such as a falling
        // block's state) is not applied, as the game's handler does.
        entity.setId(packet.getId());
        entity.setUUID(packet.getUUID());
        entity.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        entity.setYHeadRot((float) packet.yHeadRot());
        entity.setDeltaMovement(packet.movement());
        level.addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        packet.getEntityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) {
            // The entity jumps to the new place at once; the game's handler interpolates to it and
            // skips entities the local player controls.
            entity.snapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(), packet.xRot());
            entity.setDeltaMovement(packet.deltaMovement());
            entity.setOnGround(packet.onGround());
        }
    }

    @Override
    public void handleRotateHead(ClientboundRotateHeadPacket packet) {
        Entity entity = level.getEntity(packet.entityId());
        if (entity != null) {
            // The packet value is scaled by 360/256, so 64 gives 90 degrees; it is set at once,
            // where the game eases the head there over a few ticks.
            entity.setYHeadRot(packet.getYHeadRot() * 360.0F / 256.0F);
        }
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) {
            entity.getEntityData().assignValues(packet.packedItems());
        }
    }

    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        if (level.getEntity(packet.getEntity()) instanceof LivingEntity living) {
            packet.getSlots().forEach(slot -> living.setItemSlot(slot.getFirst(), slot.getSecond()));
        }
    }

    @Override
    public void handleSetPassengers(ClientboundSetPassengersPacket packet) {
        Entity vehicle = level.getEntity(packet.getVehicle());
        if (vehicle != null) {
            // Riders not in the list are not ejected first; the game's handler ejects all current
            // passengers before seating the listed ones.
            for (int id : packet.passengers()) {
                Entity passenger = level.getEntity(id);
                if (passenger != null) {
                    passenger.startRiding(vehicle);
                }
            }
        }
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        level.setGameTime(packet.gameTime());
        level.clockManager().handleUpdates(packet.gameTime(), packet.clockUpdates());
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        ClientboundGameEventPacket.Type event = packet.getEvent();
        // Rain switches fully on or off here, and events other than these five are ignored; the
        // game's handler sets the raining flag and starts the level at 0 on start or 1 on stop so
        // the rain fades.
        if (event == ClientboundGameEventPacket.START_RAINING) {
            level.setRainLevel(1.0F);
        } else if (event == ClientboundGameEventPacket.STOP_RAINING) {
            level.setRainLevel(0.0F);
        } else if (event == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE) {
            level.setRainLevel(packet.getParam());
        } else if (event == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) {
            level.setThunderLevel(packet.getParam());
        } else if (event == ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.gameMode != null) {
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.getParam()));
        }
    }

    @Override
    public void handleTickingState(ClientboundTickingStatePacket packet) {
        level.tickRateManager().setTickRate(packet.getTickRate());
        level.tickRateManager().setFrozen(packet.isFrozen());
    }

    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(packet.getX(), packet.getZ()));
        for (ClientboundLevelChunkWithLightPacket.BlockEntry block : packet.blocks()) {
            chunk.setBlockState(new BlockPos(packet.getX() * 16 + block.localX(), block.y(), packet.getZ() * 16 + block.localZ()),
                    Block.BLOCK_STATE_REGISTRY.byId(block.stateId()));
        }
        level.getChunkSource().add(chunk);
    }

    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
    }

    @Override
    public void handleSetChunkCacheRadius(ClientboundSetChunkCacheRadiusPacket packet) {
        serverChunkRadius = packet.getRadius();
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.newEntries()) {
            playerInfoMap.putIfAbsent(entry.profileId(), new PlayerInfo(entry.profile()));
        }
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            PlayerInfo info = playerInfoMap.get(entry.profileId());
            if (info == null) {
                continue;
            }
            for (ClientboundPlayerInfoUpdatePacket.Action action : packet.actions()) {
                switch (action) {
                    case UPDATE_GAME_MODE -> info.setGameMode(entry.gameMode());
                    case UPDATE_LISTED -> {
                        if (entry.listed()) {
                            listedPlayers.add(info);
                        } else {
                            listedPlayers.remove(info);
                        }
                    }
                    case UPDATE_LATENCY -> info.setLatency(entry.latency());
                    case UPDATE_DISPLAY_NAME -> info.setTabListDisplayName(entry.displayName());
                    case UPDATE_LIST_ORDER -> info.setTabListOrder(entry.listOrder());
                    case UPDATE_HAT -> info.setShowHat(entry.showHat());
                    default -> {
                    }
                }
            }
        }
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        for (UUID id : packet.profileIds()) {
            PlayerInfo info = playerInfoMap.remove(id);
            if (info != null) {
                listedPlayers.remove(info);
            }
        }
    }

    @Override
    public void handleBossEvent(ClientboundBossEventPacket packet) {
        minecraft.gui.getBossOverlay().update(packet);
    }

    @Override
    public void handleTabList(ClientboundTabListPacket packet) {
        // Empty text is stored as is; the game's handler stores null for an empty header or footer
        // so the tab list omits that band.
        minecraft.gui.getTabList().setHeader(packet.header());
        minecraft.gui.getTabList().setFooter(packet.footer());
    }

    @Override
    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        // No signature check, sender name or chat-type decoration; the game's handler passes the
        // message to its chat listener for those.
        minecraft.gui.getChat().addMessage(packet.unsignedContent() != null ? packet.unsignedContent()
                : Component.literal(packet.body().content()));
    }

    @Override
    public void handleDisguisedChat(ClientboundDisguisedChatPacket packet) {
        minecraft.gui.getChat().addMessage(packet.message());
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        // Overlay messages are dropped here; the game shows them above the hotbar.
        if (!packet.overlay()) {
            minecraft.gui.getChat().addMessage(packet.content());
        }
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        LevelChunk chunk = level.getChunkSource().getChunk(packet.pos().getX() >> 4, packet.pos().getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk != null) {
            chunk.setBlockState(packet.pos(), packet.blockState());
        }
    }

    /** Plays the sound through the level at its place; no entity is its source. */
    @Override
    public void handleSound(ClientboundSoundPacket packet) {
        level.playSeededSound(null, packet.x(), packet.y(), packet.z(), packet.sound(), packet.source(),
                packet.volume(), packet.pitch(), packet.seed());
    }

    @Override
    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
        level.levelEvent(null, packet.type(), packet.pos(), packet.data());
    }

    @Override
    public void handleBundlePacket(ClientboundBundlePacket packet) {
        for (Packet<? super ClientGamePacketListener> sub : packet.subPackets()) {
            sub.handle(this);
        }
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        connection.disconnect(packet.reason());
    }
}
