// Stand-in for the host's ClientLevel: the client's world, its entities, clocks and map data held in fields, written from the mod's calls.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientLevelData clientLevelData;
    private final ClientClockManager clockManager = new ClientClockManager();
    private final Int2ObjectMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> mapData = new HashMap<>();

    /** A level of that dimension; its days follow the world clock of the same name, when there is one. */
    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension) {
        super(true);
        this.connection = connection;
        this.clientLevelData = levelData;
        setDimension(dimension);
        setDimensionType(new Holder.Reference<>(ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type")), dimension.identifier()),
                new DimensionType(clock(dimension.identifier()))));
    }

    private Optional<Holder<WorldClock>> clock(Identifier id) {
        return registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).listElements()
                .filter(clock -> clock.key().identifier().equals(id))
                .<Holder<WorldClock>>map(clock -> clock)
                .findFirst();
    }

    /** One client tick: the clocks and the game time (held while the tick rate is frozen), and every entity. */
    public void tick() {
        if (!tickRateManager().isFrozen()) {
            clockManager.tick();
            setGameTime(getGameTime() + 1);
        }
        // Every entity ticks here, riding or not and while frozen; the game skips removed
        // entities, passengers (their vehicle ticks them) and entities the frozen tick rate holds.
        for (Entity entity : List.copyOf(entities.values())) {
            tickNonPassenger(entity);
        }
    }

    /** One entity's tick. */
    public void tickNonPassenger(Entity entity) {
        // Only tick() runs; the game's version also stores the old position and rotation, counts
        // the tick and ticks each passenger.
        entity.tick();
    }

    @Override
    public void setGameTime(long gameTime) {
        super.setGameTime(gameTime);
        clientLevelData.gameTime = gameTime;
    }

    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entities.put(entity.getId(), entity);
        if (entity instanceof AbstractClientPlayer player) {
            players.add(player);
        }
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity != null) {
            entity.setRemoved(reason);
            players.remove(entity);
        }
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return entities.values();
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    public ClientClockManager clockManager() {
        return clockManager;
    }

    /** Ticks of this dimension's clock, 0 when its days follow none. */
    public long getDefaultClockTime() {
        return dimensionType().defaultClock().map(clockManager::getTotalTicks).orElse(0L);
    }

    /** Ticks of the overworld's clock, 0 when the registries hold none. */
    public long getOverworldClockTime() {
        return clock(OVERWORLD.identifier()).map(clockManager::getTotalTicks).orElse(0L);
    }

    public RegistryAccess registryAccess() {
        return connection.registryAccess();
    }

    public ClientLevelData getLevelData() {
        return clientLevelData;
    }

    /** Plays the sound at that place through the client's sound manager. */
    public void playSeededSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch, long seed) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), category, volume, pitch,
                new Random(seed), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    /** A block or world event at that place; of them the stand-in sounds only the anvil's use (1030) and draws none. */
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
        if (type == 1030) {
            playSeededSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new SoundEvent(Identifier.withDefaultNamespace("block.anvil.use")), SoundSource.BLOCKS, 1f, 1f, 0L);
        }
    }

    public void disconnect(Component reason) {
        connection.getConnection().disconnect(reason);
    }

    /** The level's game time, as the client last heard it. */
    public static class ClientLevelData {
        private long gameTime;

        public long getGameTime() {
            return gameTime;
        }
    }
}
