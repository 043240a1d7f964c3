package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.EntityEdits;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Follows an entity with the regular Minecraft camera entity, the way the
 * spectator mode does.
 *
 * The target is kept by UUID and looked up again on every {@link #tick}, so a
 * replaced or removed entity instance is never followed. {@link #pick} finds
 * the entity under the crosshair of the current camera.
 */
public final class SpectateCamera {
    /**
     * Distance in blocks used by pick, both for the block ray and for the entity search.
     */
    private static final double PICK_RANGE = 64.0;
    /** Ticks a target may be missing before the camera goes back to the player. */
    private static final int MISSING_GRACE_TICKS = 40;

    private UUID target;
    /** The target is the recorded player. */
    private boolean recorder;
    private Component name = Component.empty();
    private int missingTicks;

    public boolean isActive() {
        return target != null;
    }

    public boolean isFollowingRecorder() {
        return target != null && recorder;
    }

    public Component targetName() {
        return name;
    }

    /** Start following {@code entity}; ignored for null or the local player. */
    public void start(Minecraft mc, Entity entity, boolean recorder) {
        // find never returns the local player, so following it would only run out the grace
        // period.
        if (entity == null || mc.player == null || entity == mc.player) return;
        this.target = entity.getUUID();
        this.recorder = recorder;
        this.name = entity.getDisplayName();
        this.missingTicks = 0;
        attach(mc, entity);
    }

    public void stop(Minecraft mc) {
        if (target == null) return;
        // Captured before the camera is handed back to the player.
        Entity viewed = mc.getCameraEntity();
        target = null;
        recorder = false;
        missingTicks = 0;
        LocalPlayer player = mc.player;
        if (player == null) return;
        // Leave the player where the followed entity's eyes were.
        if (viewed != null && viewed != player && !viewed.isRemoved()) followEyes(player, viewed);
        mc.setCameraEntity(player);
    }

    /** Dropped without restoring the camera. */
    public void clear() {
        target = null;
        recorder = false;
        missingTicks = 0;
    }

    /** Per tick; stops while a camera path is active. */
    public void tick(Minecraft mc, ReplaySession session) {
        if (target == null) return;
        if (mc.player == null || mc.level == null || session.isCameraPathActive()) {
            stop(mc);
            return;
        }
        // Like vanilla spectating, sneaking with no screen open goes back to the free camera.
        if (mc.screen == null && mc.options.keyShift.isDown()) {
            stop(mc);
            return;
        }
        Entity entity = find(mc);
        if (entity == null) {
            // Fall back to the free camera until the grace period says it is gone for good.
            if (mc.getCameraEntity() != mc.player) mc.setCameraEntity(mc.player);
            // The camera stops on the 41st missing tick in a row. Any tick that finds the target
            // resets the count.
            if (++missingTicks > MISSING_GRACE_TICKS) {
                JustReplay.LOGGER.debug("Spectated entity {} is gone, back to the free camera", target);
                stop(mc);
            }
            return;
        }
        missingTicks = 0;
        // This is refreshed every tick, so a renamed target shows its current name.
        name = entity.getDisplayName();
        attach(mc, entity);
    }

    /**
     * Attach the camera to {@code entity} and move the local player to its eyes.
     */
    private void attach(Minecraft mc, Entity entity) {
        if (mc.getCameraEntity() != entity) mc.setCameraEntity(entity);
        followEyes(mc.player, entity);
    }

    private Entity find(Minecraft mc) {
        Entity current = mc.getCameraEntity();
        // This is the fast path for the camera entity. The level check drops an instance left over
        // from a previous level.
        if (current != null && current != mc.player && !current.isRemoved()
                && current.level() == mc.level && target.equals(current.getUUID())) {
            return current;
        }
        // This is the slow path, a linear scan of every rendered entity.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (target.equals(entity.getUUID()) && entity != mc.player && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    private static void followEyes(LocalPlayer player, Entity entity) {
        // Place the player so its eyes sit at the entity's eye height.
        Vec3 eye = entity.position().add(0, entity.getEyeHeight() - player.getEyeHeight(), 0);
        Playback.placeCamera(player, eye, entity.getYRot(), entity.getXRot());
    }

    /**
     * Entity under the crosshair of the current camera entity. The local player,
     * spectators, unpickable and hidden entities are skipped. A block hit
     * shortens the range so an entity behind it is never picked.
     */
    public static Entity pick(Minecraft mc) {
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.level == null || mc.player == null) return null;
        Vec3 eye = camera.getEyePosition(1.0F);
        Vec3 look = camera.getViewVector(1.0F);
        double range = PICK_RANGE;
        HitResult block = camera.pick(PICK_RANGE, 1.0F, false);
        // A block hit shortens the entity search to the distance of that hit.
        if (block.getType() != HitResult.Type.MISS) range = block.getLocation().distanceTo(eye);
        Vec3 end = eye.add(look.scale(range));
        // The box grows by one block so entities reaching into the ray from the side are still
        // tested.
        AABB box = camera.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end, box,
                e -> e != mc.player && !e.isSpectator() && e.isPickable() && !EntityEdits.isHidden(e),
                range * range);
        return hit == null ? null : hit.getEntity();
    }
}
