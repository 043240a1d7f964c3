// Stand-in for the host's Entity: plain state held in fields, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Entity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    private int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    private boolean onGround;
    private boolean noGravity;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private boolean customNameVisible;
    private byte sharedFlags;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public void tick() {
        xOld = xo = position.x;
        yOld = yo = position.y;
        zOld = zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(SectionPos.blockToSectionCoord(getX()), SectionPos.blockToSectionCoord(getZ()));
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    /** Places the entity with no interpolation from an earlier spot. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xOld = xo = x;
        yOld = yo = y;
        zOld = zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        deltaMovement = v;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    /**
     * The game uses 0.2 by 0.2 only for living entities that are sleeping; here any entity gets
     * that height, and the width stays the type's.
     */
    public float getBbHeight() {
        return pose == Pose.SLEEPING ? 0.2F : type.getHeight();
    }

    /**
     * The game lets types set their own eye height, so a player's is 1.62; here every type uses
     * 0.85 of its height, so a player standing 1.8 tall gets 1.53.
     */
    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPickable() {
        return !isRemoved();
    }

    /** Whether a camera at that spot is near enough to draw the entity. */
    public boolean shouldRender(double camX, double camY, double camZ) {
        // The game uses the box's mean edge length times 64 and the view scale, so a zombie of 0.6
        // by 1.95 gets (0.6 + 1.95 + 0.6) / 3 × 64 = 67.2 blocks there; here the larger of width
        // and height is taken, with a floor of 1, giving 1.95 × 64 = 124.8.
        double range = Math.max(1.0, Math.max(getBbWidth(), getBbHeight())) * 64.0;
        return distanceToSqr(camX, camY, camZ) < range * range;
    }

    public boolean isSpectator() {
        return false;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    /** Block ray from the eyes along the view, ignoring fluids. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        // The game passes a collision context built from this entity; here an empty one is used.
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    /** Shared flag bits: 1 crouching, 3 sprinting, 5 invisible, 6 glowing, 7 fall flying. */
    protected boolean getSharedFlag(int flag) {
        return (sharedFlags & 1 << flag) != 0;
    }

    protected void setSharedFlag(int flag, boolean set) {
        sharedFlags = (byte) (set ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag));
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(1, down);
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(3, sprinting);
    }

    public void setInvisible(boolean invisible) {
        setSharedFlag(5, invisible);
    }

    public boolean isCurrentlyGlowing() {
        return getSharedFlag(6);
    }

    /** A message to this entity; only the local player shows one. */
    public void sendSystemMessage(Component message) {
    }

    public void handleEntityEvent(byte event) {
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    /**
     * Never refuses here; the game checks whether this entity can ride the target and whether the
     * target takes another passenger, and returns false otherwise.
     */
    public boolean startRiding(Entity target) {
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void setRemoved(RemovalReason reason) {
        removalReason = reason;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
