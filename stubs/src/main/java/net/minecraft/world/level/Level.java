// Stand-in for the host's Level: blocks, entities, time and weather held in fields, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final Holder<DimensionType> OVERWORLD_TYPE = new Holder.Reference<>(
            ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type")),
                    Identifier.withDefaultNamespace("overworld")),
            new DimensionType(Optional.empty()));

    private final boolean isClientSide;
    private ResourceKey<Level> dimension = OVERWORLD;
    private Holder<DimensionType> dimensionType = OVERWORLD_TYPE;
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();
    private final ChunkSource chunkSource = new ChunkSource();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private long gameTime;
    private float oRainLevel;
    private float rainLevel;
    private float oThunderLevel;
    private float thunderLevel;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Names the dimension this level is, as the login or respawn tells it. */
    protected void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    protected void setDimensionType(Holder<DimensionType> dimensionType) {
        this.dimensionType = dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    // ---- weather ----------------------------------------------------------------------------

    public float getRainLevel(float partialTick) {
        return Mth.lerp(partialTick, oRainLevel, rainLevel);
    }

    public void setRainLevel(float level) {
        float v = Mth.clamp(level, 0.0F, 1.0F);
        oRainLevel = v;
        rainLevel = v;
    }

    public float getThunderLevel(float partialTick) {
        return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        float v = Mth.clamp(level, 0.0F, 1.0F);
        oThunderLevel = v;
        thunderLevel = v;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    // ---- blocks -----------------------------------------------------------------------------

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        // There is no build-height check here, unlike the host, which gives void air for positions
        // outside the build range.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** First block whose shape the segment of the context crosses, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0 - (from.z - z) : from.z - z);
        // The walk gives up after 1024 cells and reports a miss, a cap the host's block traversal
        // does not have.
        for (int steps = 0; steps < 1024; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            // Only block shapes are tested, so the context's fluid setting has no effect here,
            // unlike the host, which also clips against fluid shapes when the context asks for
            // them.
            VoxelShape shape = context.getBlockShape(state, this, pos);
            BlockHitResult hit = shape.clip(from, to, pos);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
        // A miss always faces UP in this stub, unlike the host, which takes the side nearest to
        // the ray's reversed direction.
        return BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to));
    }

    // ---- entities ---------------------------------------------------------------------------

    /** The entity with this id, or null; the client's level keeps its own. */
    public Entity getEntity(int id) {
        return null;
    }

    /** Every entity this level ticks; the client's level keeps its own. */
    public Iterable<Entity> getAllEntities() {
        return List.of();
    }

    /** The players in this level; the client's level keeps its own. */
    public List<? extends Player> players() {
        return List.of();
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) {
                found.add(e);
            }
        }
        return found;
    }
}
