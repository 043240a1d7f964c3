// Stand-in for the host's ServerLevel: a level on the server with its chunk map and flat ground, its entities and its clock, written from the mod's calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    /** Chunks around the spawn that the level keeps loaded and sends to a joining player. */
    public static final int SPAWN_CHUNK_RADIUS = 2;
    /** A flat world's ground is at y -61, so players stand at -60. */
    private static final Vec3 SPAWN = new Vec3(0.5, -60.0, 0.5);
    /** The lowest y of the world: a flat world's first layer starts there. */
    private static final int MIN_Y = -64;

    private final MinecraftServer server;
    public final ChunkMap chunkMap = new ChunkMap(this);
    private final Int2ObjectMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private long dayTime;

    /** A flat level whose spawn chunks are loaded, filled with the layers from the bottom of the world up. */
    public ServerLevel(MinecraftServer server, List<FlatLayerInfo> layers) {
        super(false);
        this.server = server;
        for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
            for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) {
                LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
                fill(chunk, layers);
                getChunkSource().add(chunk);
            }
        }
    }

    private static void fill(LevelChunk chunk, List<FlatLayerInfo> layers) {
        int y = MIN_Y;
        for (FlatLayerInfo layer : layers) {
            BlockState state = layer.block().defaultBlockState();
            for (int top = y + layer.height(); y < top; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlockState(new BlockPos(chunk.getPos().x() * 16 + x, y, chunk.getPos().z() * 16 + z), state);
                    }
                }
            }
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Vec3 getSpawnPos() {
        return SPAWN;
    }

    /** Ticks of the overworld clock: the time of day that /time sets. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One tick unless frozen: the game time, the clock when advancing, and every entity. */
    public void tick(boolean advanceTime) {
        // A frozen level ticks nothing here, where the game still ticks players, and entities
        // carrying players, while the tick rate is frozen.
        if (tickRateManager().isFrozen()) {
            return;
        }
        setGameTime(getGameTime() + 1);
        if (advanceTime) {
            dayTime++;
        }
        for (Entity entity : List.copyOf(entities.values())) {
            entity.tick();
        }
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        entities.put(player.getId(), player);
    }

    /** Adds the entity and tells every player it is there. */
    public boolean addFreshEntity(Entity entity) {
        // Here an entity with the same id is overwritten and true is always returned, where the
        // game refuses a duplicate UUID and sends the add packet only to players tracking the
        // entity.
        entities.put(entity.getId(), entity);
        broadcast(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(),
                entity.getXRot(), entity.getYRot(), entity.getType(), 0, entity.getDeltaMovement(), entity.getYHeadRot()));
        return true;
    }

    /** Removes the entity and tells every player it is gone. */
    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        if (entities.remove(entity.getId()) != null) {
            entity.setRemoved(reason);
            if (entity instanceof ServerPlayer player) {
                players.remove(player);
            }
            broadcast(new ClientboundRemoveEntitiesPacket(entity.getId()));
        }
    }

    /** Sets the block in a loaded chunk and tells every player; false when the chunk is not loaded. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        LevelChunk chunk = getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return false;
        }
        chunk.setBlockState(pos, state);
        // The update goes straight to every player here, where the game batches block changes per
        // chunk and sends them only to players who see that chunk.
        broadcast(new ClientboundBlockUpdatePacket(pos, state));
        return true;
    }

    public void broadcast(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }
}
