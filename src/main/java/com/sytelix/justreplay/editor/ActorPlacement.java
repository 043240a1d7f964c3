package com.sytelix.justreplay.editor;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Placement logic for actors. Given a ray (from any origin, or the live
 * client camera), it computes where the actor would be placed depending on
 * what was targeted: a bed (centered on the head half, at a fixed resting
 * height), a bottom-half stair (shifted onto its step and turned to face
 * away from the stair's facing) or any other block (feet on the block's
 * upper surface). {@link #seatHeight} derives the seated height from the
 * block's actual collision shape instead of hardcoding it per block.
 */
public final class ActorPlacement {

    /** What kind of placement the tool applies at the targeted tick. */
    public enum Kind {
        /** Plain position keyframe. */
        PLACE,
        /** WALK_TO action whose parameter is the spot's coordinates. */
        WALK_TO,
        /** Position keyframe plus SIT action. */
        SIT,
        /** Position keyframe plus SLEEP action. */
        BED
    }

    /** A computed spot: world position + actor facing + matching preview pose. */
    public record Spot(double x, double y, double z, float yaw, ActorAnimator.PreviewPose pose,
                       /* Targeted seat/bed block, or null. */
                       BlockPos block,
                       boolean valid) {

        public Vec3 position() { return new Vec3(x, y, z); }
    }

    /** Height above the bed block's base where a sleeping actor is placed. */
    private static final double BED_HEIGHT = 0.6875;

    /** How far stair seats are pushed from the block center, away from the stair's facing. */
    private static final double STAIR_SHIFT = 0.2;

    /** Maximum ray length. */
    public static final double REACH = 96.0;

    private ActorPlacement() {
    }

    // ---- ray casting --------------------------------------------------------------------

    /** Block ray against outline shapes or collision shapes, ignoring fluids. */
    public static BlockHitResult raycast(Vec3 from, Vec3 direction, boolean outline) {
        ClientLevel level = Minecraft.getInstance().level;
        // Normalized first, so the ray is always REACH (96) blocks long, whatever the length of
        // direction.
        Vec3 to = from.add(direction.normalize().scale(REACH));
        if (level == null) {
            // With no level loaded, callers get a miss at the ray endpoint instead of null, so
            // ground/seat/bed return an invalid spot there.
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        }
        return level.clip(new ClipContext(from, to,
                outline ? ClipContext.Block.OUTLINE : ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    /** Ray along the live client camera view. */
    public static BlockHitResult crosshair(boolean outline) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        return raycast(camera.position(), new Vec3(camera.forwardVector()), outline);
    }

    // ---- per-kind spot computation ------------------------------------------------------

    /**
     * Ground position: top face of the hit block, or the ray endpoint
     * (invalid) on a miss, optionally centered on the targeted block.
     */
    public static Spot ground(BlockHitResult hit, float yaw, boolean blockCenter) {
        // A miss keeps the ray endpoint but marks the spot invalid.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return new Spot(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                yaw, ActorAnimator.PreviewPose.STAND, null, false);
        }
        Vec3 p = hit.getLocation();
        Direction face = hit.getDirection();
        double x = p.x;
        double z = p.z;
        double y = p.y;
        if (face != Direction.UP) {
            // Side or bottom hit: step out of the face and look for the ground
            // there; for bottom hits start the search below the ceiling.
            x += face.getStepX() * 0.35;
            z += face.getStepZ() * 0.35;
            // For bottom hits the search starts 1.5 below the hit point, which lies under the
            // ceiling block being hit.
            y = ActorAnimator.groundY(x, face == Direction.DOWN ? p.y - 1.5 : p.y, z);
        }
        if (blockCenter) {
            // Uses floor rather than a cast so negative coordinates snap to the right block: x =
            // -3.2 gives -4 + 0.5 = -3.5.
            x = Mth.floor(x) + 0.5;
            z = Mth.floor(z) + 0.5;
            // Centering can move onto a column of a different height, so the ground is searched
            // again from half a block above.
            y = ActorAnimator.groundY(x, y + 0.5, z);
        }
        return new Spot(x, y, z, yaw, ActorAnimator.PreviewPose.STAND, null, true);
    }

    /**
     * Sit on the targeted block: block center laterally, height derived from
     * the block's collision shape (see {@link #seatHeight}); bottom-half
     * stairs shift the seat and face opposite to the stair's facing. A miss
     * returns the ray endpoint as an invalid spot.
     */
    public static Spot seat(BlockHitResult hit, float yaw, float offset) {
        ClientLevel level = Minecraft.getInstance().level;
        if (hit.getType() != HitResult.Type.BLOCK || level == null) {
            return new Spot(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                yaw + offset, ActorAnimator.PreviewPose.SIT, null, false);
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        float facing = yaw + offset;
        // Only bottom-half stairs get the shift and the forced facing. Top-half stairs sit at the
        // plain block center.
        if (state.getBlock() instanceof StairBlock && state.getValue(StairBlock.HALF) == Half.BOTTOM) {
            // The seat faces opposite FACING. A NORTH-facing stair gives front = SOUTH: z grows by
            // 0.2 and the yaw becomes 0 plus offset.
            Direction front = state.getValue(StairBlock.FACING).getOpposite();
            // Shift toward the low step so the actor sits on it.
            x += front.getStepX() * STAIR_SHIFT;
            z += front.getStepZ() * STAIR_SHIFT;
            // The caller's offset still applies on top of the stair's facing.
            facing = front.toYRot() + offset;
        }
        return new Spot(x, seatHeight(level, pos, state, x, z), z, facing, ActorAnimator.PreviewPose.SIT, pos, true);
    }

    /**
     * Seat height at (x, z) on {@code state}'s collision shape: a ray down
     * from just above the block gives the topmost surface there, falling back
     * to the shape's maximum height. Blocks without a collision shape use
     * {@link ActorAnimator#groundY}.
     */
    static double seatHeight(ClientLevel level, BlockPos pos, BlockState state, double x, double z) {
        VoxelShape shape = state.getCollisionShape(level, pos);
        // Blocks with no collision shape give no surface to sit on, so the ground is searched from
        // the block's base.
        if (shape.isEmpty()) {
            return ActorAnimator.groundY(x, pos.getY(), z);
        }
        // The ray spans the whole block with a 0.001 margin at each end, so surfaces exactly at
        // the block's top or base are still hit. A bottom slab yields pos.getY() + 0.5.
        BlockHitResult top = shape.clip(
            new Vec3(x, pos.getY() + 1.001, z),
            new Vec3(x, pos.getY() - 0.001, z),
            pos);
        // The clip is null when the (x, z) column misses the shape, for example after the stair
        // shift. In that case the shape's highest point is used.
        return top != null ? top.getLocation().y : pos.getY() + shape.max(Direction.Axis.Y);
    }

    /**
     * Lie down in the targeted bed: centered on the HEAD half, resting
     * height {@link #BED_HEIGHT}, facing the bed's own orientation.
     */
    public static Spot bed(BlockHitResult hit, Entity entity) {
        ClientLevel level = Minecraft.getInstance().level;
        // Any non-bed target is treated like a miss: an invalid spot with yaw 0.
        if (hit.getType() != HitResult.Type.BLOCK || level == null
            || !(level.getBlockState(hit.getBlockPos()).getBlock() instanceof BedBlock)) {
            return new Spot(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                0.0F, ActorAnimator.PreviewPose.SLEEP, null, false);
        }
        BlockState state = level.getBlockState(hit.getBlockPos());
        Direction facing = state.getValue(BedBlock.FACING);
        // A hit on the foot half moves one block along FACING to reach the head half.
        BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD
            ? hit.getBlockPos()
            : hit.getBlockPos().relative(facing);
        return new Spot(head.getX() + 0.5, head.getY() + BED_HEIGHT, head.getZ() + 0.5,
            facing.toYRot(), ActorAnimator.PreviewPose.SLEEP, head, true);
    }

    /** Yaw from one position toward another (Minecraft yaw convention). */
    public static float yawTowards(Vec3 from, Vec3 to) {
        // Yaw 0 faces +z and 90 faces -x: a target one block toward -x gives atan2(1, 0) = 90°.
        return (float) (Mth.atan2(-(to.x - from.x), to.z - from.z) * Mth.RAD_TO_DEG);
    }

    // ---- keyframe recording -------------------------------------------------------------

    /**
     * Sets a position keyframe at {@code tick} (replacing an existing one on
     * the same tick), keeping the sequence sorted.
     */
    public static ReplayProject.ActorKeyframe keyframe(ReplayProject.ActorData actor, int tick,
                                                       double x, double y, double z, float yaw) {
        // Any keyframe already on this tick is dropped first, so each tick holds at most one
        // keyframe.
        actor.keyframes.removeIf(k -> k.tick == tick);
        // Yaw is wrapped to [-180, 180), so 270 is stored as -90.
        ReplayProject.ActorKeyframe key = new ReplayProject.ActorKeyframe(tick, x, y, z, Mth.wrapDegrees(yaw), 0.0F);
        actor.keyframes.add(key);
        // The new keyframe is appended, so sorting afterwards restores tick order.
        actor.sort();
        return key;
    }

    /**
     * Records an action at {@code tick}, replacing any action at that tick of
     * the same type or of one of the {@code replaces} types. A null
     * parameter is stored as empty.
     */
    public static ReplayProject.ActorAction action(ReplayProject.ActorData actor, int tick,
                                                   ActionType type, int duration, String param,
                                                   ActionType... replaces) {
        // Only actions on this same tick are candidates for removal. Actions on other ticks are
        // never touched.
        actor.actions.removeIf(a -> {
            if (a.tick != tick) {
                return false;
            }
            ActionType existing = a.actionType();
            if (existing == type) {
                return true;
            }
            for (ActionType r : replaces) {
                if (existing == r) {
                    return true;
                }
            }
            return false;
        });
        ReplayProject.ActorAction action = new ReplayProject.ActorAction(tick, type, duration,
            param == null ? "" : param);
        actor.actions.add(action);
        actor.sort();
        return action;
    }

    /** Applies a spot to the actor at {@code tick}, per {@link Kind}. */
    public static void apply(ReplayProject.ActorData actor, Kind kind, Spot spot, int tick) {
        switch (kind) {
            // Locale.ROOT keeps '.' as the decimal separator, giving for example "12.50 64.00
            // -3.25". WALK_TO replaces a RUN_TO on the same tick.
            case WALK_TO -> action(actor, tick, ActionType.WALK_TO, 0,
                String.format(Locale.ROOT, "%.2f %.2f %.2f", spot.x(), spot.y(), spot.z()),
                ActionType.RUN_TO);
            case SIT -> {
                keyframe(actor, tick, spot.x(), spot.y(), spot.z(), spot.yaw());
                // SIT, SLEEP and IDLE replace each other, so a tick ends up with only one of them.
                action(actor, tick, ActionType.SIT, 0, "", ActionType.SLEEP, ActionType.IDLE);
            }
            case BED -> {
                keyframe(actor, tick, spot.x(), spot.y(), spot.z(), spot.yaw());
                action(actor, tick, ActionType.SLEEP, 0, "", ActionType.SIT, ActionType.IDLE);
            }
            case PLACE -> keyframe(actor, tick, spot.x(), spot.y(), spot.z(), spot.yaw());
        }
    }

    /**
     * The actor's placed state at {@code tick} as computed by
     * {@link ActorAnimator}, or else the entity's current position and
     * rotation; null when neither is available.
     */
    public static double[] stateAt(ReplayProject.ActorData actor, int tick, Entity entity) {
        // The array order is x, y, z, yaw, pitch, matching the entity fallback below.
        double[] state = ActorAnimator.placedState(actor, tick, null);
        if (state != null) {
            return state;
        }
        return entity == null ? null
            : new double[]{entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()};
    }
}
