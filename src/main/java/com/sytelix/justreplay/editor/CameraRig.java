package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.replay.ReplaySession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a {@link ReplayProject.Camera} into the (x, y, z, yaw, pitch, roll, fov)
 * state the renderer should use right now. Static and path cameras are plain
 * samples of {@link CameraPath}; a FOLLOW camera computes its pose from the live
 * position of its target entity.
 */
public final class CameraRig {
    /** Player eye height above the feet. */
    public static final double EYE_HEIGHT = 1.62;
    /** Frame gap (ticks) beyond which follow smoothing snaps instead of easing. */
    private static final double SMOOTH_RESET_TICKS = 10.0;

    /** Persistent follow state per camera, so follow smoothing survives frames. */
    private static final Map<String, Follow> FOLLOW = new HashMap<>();
    /** Cached aim targets per camera. */
    private static final Map<String, Follow> AIM = new HashMap<>();

    /** Prefix of an actor-targeted camera: it films an animated actor by id. */
    public static final String ACTOR_PREFIX = "actor:";

    private CameraRig() {}

    /**
     * Returns {x, y, z, yaw, pitch, roll, fov} with y at the feet, or null for a null camera, a
     * follow camera with no pose yet, or an empty path. Aim runs before shake so the shake wobbles
     * around the aimed look.
     */
    public static double[] sample(ReplayProject.Camera cam, double atTick, float partialTick, boolean live) {
        if (cam == null) {
            return null;
        }
        double[] s;
        if (cam.isStatic()) {
            s = new double[]{cam.x, cam.y, cam.z, cam.yaw, cam.pitch, cam.roll, cam.fov};
        } else if (cam.isFollow()) {
            s = follow(cam, atTick, partialTick, live);
        } else {
            s = CameraPath.of(cam).sample(atTick);
        }
        if (s == null) {
            return null;
        }
        // Look-at aim: not for follow cameras, whose look point is already their target.
        if (!cam.isFollow()) {
            aim(cam, s, partialTick);
        }
        return shake(cam, s, atTick);
    }

    /**
     * Points the camera at its aim target (an arbitrary entity, or an animated actor
     * by token) instead of the path angles. A target sitting on the camera itself
     * keeps the path's look.
     */
    private static void aim(ReplayProject.Camera cam, double[] s, float partialTick) {
        if (cam.lookAt == null || cam.lookAt.isEmpty()) {
            return;
        }
        // Keyed by camera id; for aim, the entry only carries the cached entity, never smoothing.
        Follow cur = AIM.computeIfAbsent(cam.id, id -> new Follow());
        Entity target = findAim(cam.lookAt, cur);
        if (target == null) {
            return; // target gone: safe fallback on the authored angles
        }
        Vec3 pos = target.getPosition(partialTick);
        double ty = pos.y + target.getEyeHeight();
        double dx = pos.x - s[0];
        // Camera y is the feet, so the aim goes from the camera's eye to the target's eye.
        double dy = ty - (s[1] + CameraRig.EYE_HEIGHT);
        double dz = pos.z - s[2];
        // A squared distance of 1.0e-6 is 0.001 blocks; below that atan2 would give an arbitrary
        // angle.
        if (dx * dx + dy * dy + dz * dz < 1.0e-6) {
            return; // the target is the camera itself: keep the authored look
        }
        // Yaw 0 faces +z and yaw 90 faces -x: a target at dx = -1, dz = 0 gives atan2(1, 0) = 90°.
        s[3] = Math.toDegrees(Math.atan2(-dx, dz));
        // Looking up is negative pitch: dy = 1 over 1 block horizontally gives -45°.
        s[4] = Mth.clamp(-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), -90.0, 90.0);
    }

    /**
     * Handheld camera shake: smooth layered sines, not random jitter, so the
     * noise is a pure function of the replay time. Applied last, after follow,
     * path and look-at.
     */
    private static double[] shake(ReplayProject.Camera cam, double[] s, double atTick) {
        if (cam.shake <= 0f) {
            return s;
        }
        // Amount caps at 1. The speed floor of 0.05 keeps a zero speed from freezing the shake.
        // Ticks / 20 is seconds: tick 40 at speed 1 gives t = 2.
        double amount = Math.min(1.0, cam.shake);
        double t = atTick / 20.0 * Math.max(0.05, cam.shakeSpeed);
        // A null id seeds 0, so every id-less camera shakes identically; seed * 31 + c gives each
        // axis its own phases.
        long seed = cam.id == null ? 0 : cam.id.hashCode();
        double[] out = s.clone();
        // Per-axis max amplitudes.
        double[] maxAmp = {0.04, 0.03, 0.04, 2.0, 1.5, 1.2};
        for (int c = 0; c < 6; c++) {
            out[c] += noise(seed * 31 + c, t) * maxAmp[c] * amount;
        }
        // The shake can push pitch past the vertical, so it is clamped again.
        out[4] = Mth.clamp(out[4], -90.0, 90.0);
        return out;
    }

    /** Value noise: three layered sines with seeded phases, roughly within [-1, 1]. */
    private static double noise(long seed, double t) {
        long h = seed * 0x9E3779B97F4A7C15L;
        // Three 16-bit fields of the hashed seed give three phases in [0, 2π).
        double p1 = ((h >>> 11) & 0xffffL) / 65536.0 * Math.PI * 2;
        double p2 = ((h >>> 27) & 0xffffL) / 65536.0 * Math.PI * 2;
        double p3 = ((h >>> 43) & 0xffffL) / 65536.0 * Math.PI * 2;
        // Weights 0.5 + 0.3 + 0.2 sum to 1, so the result never leaves [-1, 1].
        return 0.5 * Math.sin(t * 1.7 * Math.PI * 2 + p1)
                + 0.3 * Math.sin(t * 3.1 * Math.PI * 2 + p2)
                + 0.2 * Math.sin(t * 5.3 * Math.PI * 2 + p3);
    }

    /** Token-aware entity resolution: actor: tokens resolve through the session's actors. */
    private static Entity findAim(String target, Follow cur) {
        if (target != null && target.startsWith(ACTOR_PREFIX)) {
            ReplaySession s = ReplaySession.current();
            if (s == null) {
                return null;
            }
            String id = target.substring(ACTOR_PREFIX.length());
            for (ReplayProject.ActorData a : s.project().actors) {
                if (a.id.equals(id)) {
                    // The first actor with a matching id wins; later duplicates are never reached.
                    return s.actors().entityOf(a);
                }
            }
            return null;
        }
        return findEntity(target, cur);
    }

    /**
     * The cut currently on air: blends with a smoothstep from the previous cut's
     * sample during the window that follows the cut tick. The first cut never
     * blends, there is no previous camera to come from.
     */
    public static double[] sampleProject(ReplayProject project, double atTick, float partialTick, boolean live) {
        if (project.cuts.isEmpty()) {
            return sample(project.selected(), atTick, partialTick, live);
        }
        // The blend window is [cut.tick, cut.tick + blend) in ticks.
        int i = project.cutIndexAt(atTick);
        ReplayProject.Cut cut = project.cuts.get(i);
        double[] state = sample(project.camera(cut.camera), atTick, partialTick, live);
        if (i > 0 && cut.blend > 0 && atTick >= cut.tick && atTick < cut.tick + cut.blend) {
            // The previous camera is sampled at the same tick, so it keeps moving while it fades
            // out.
            double[] from = sample(project.camera(project.cuts.get(i - 1).camera), atTick, partialTick, live);
            double f = (atTick - cut.tick) / cut.blend;
            // f = 0.25 becomes 0.15625 and f = 0.5 stays 0.5; the slope is zero at both ends.
            f = f * f * (3 - 2 * f); // smoothstep: the blend must not itself cut
            state = blend(from, state, f);
        }
        return state;
    }

    /** Component blend with shortest-way yaw/roll: 350° to 10° goes through 0°. */
    public static double[] blend(double[] a, double[] b, double f) {
        // If only one side has a pose, that side is used unblended; if both are null, the result
        // is null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        double[] g = new double[7];
        for (int i = 0; i < g.length; i++) {
            double v = b[i] - a[i];
            // Only yaw and roll wrap; pitch is bounded and fov is linear. Going from 350 to 10, v
            // = -340 wraps to 20, so f = 0.5 gives 360, which is not renormalised.
            if (i == 3 || i == 5) {
                v = Mth.wrapDegrees(v);
            }
            g[i] = a[i] + v * f;
        }
        return g;
    }

    /** Drops persistent follow and aim state: no stale smoothing. */
    public static void reset() {
        FOLLOW.clear();
        AIM.clear();
    }

    /**
     * Live follow camera: rides behind/beside/in front of the target. While the
     * game runs, the orbit eases toward the target's new position with an
     * exponential moving average whose time constant is the smoothing duration.
     */
    private static double[] follow(ReplayProject.Camera cam, double atTick, float partialTick, boolean live) {
        // State is shared by every camera with the same id, including a null id, which HashMap
        // accepts.
        Follow cur = FOLLOW.computeIfAbsent(cam.id, id -> new Follow());
        Entity e = find(cam, cur);
        if (e == null) {
            // Target gone: stay on the last composed pose (safe fallback) until
            // it comes back; an unknown target has no pose at all.
            return cur.eye == null ? null : state(cam, cur.eye, cur.look);
        }
        Vec3 pos = e.getPosition(partialTick);
        double feet = pos.y;
        double eyeY = feet + e.getEyeHeight();
        float angle = switch (cam.followMode) {
            // orbitSpeed is degrees per second: 36 completes a circle in 200 ticks. The angle
            // depends only on replay time, so scrubbing repeats it.
            case "ORBIT" -> (float) (cam.orbitSpeed * atTick / 20.0);
            case "SIDE" -> bodyYaw(e, partialTick) + 90f;
            case "FRONT" -> bodyYaw(e, partialTick) + 180f;
            default -> bodyYaw(e, partialTick); // BEHIND
        };
        double rad = Math.toRadians(angle);
        // Angle 0 puts the eye at z - distance, behind a target facing +z. BEHIND therefore sits
        // behind the body and FRONT faces it.
        double[] eye = {pos.x + Math.sin(rad) * cam.distance,
                eyeY + cam.height,
                pos.z - Math.cos(rad) * cam.distance};
        double[] look = {pos.x, eyeY, pos.z};
        // Non-live sampling leaves the follow state untouched, so scrubbing does not disturb live
        // smoothing.
        if (!live) {
            return state(cam, eye, look); // not live: no accumulation
        }
        double dt = atTick - cur.time;
        // The first frame gives NaN because time starts as NaN; the other snaps are a backward
        // seek, a gap over 10 ticks, or smoothing turned off.
        if (cur.eye == null || Double.isNaN(dt) || dt <= 0 || dt > SMOOTH_RESET_TICKS || cam.smoothing <= 0f) {
            cur.eye = eye; // first frame, or a jump in time: snap, no catch-up
            cur.look = look;
        } else {
            // Smoothing is in seconds, so the time constant is smoothing * 20 ticks. At 0.5 s and
            // dt = 1, alpha is 1 - e^-0.1 ≈ 0.095. Two half-tick steps equal one full step.
            double alpha = 1.0 - Math.exp(-dt / (cam.smoothing * 20.0));
            for (int i = 0; i < 3; i++) {
                // This updates the stored arrays in place; the snap branch stored this frame's
                // fresh arrays, so no caller array is aliased.
                cur.eye[i] += (eye[i] - cur.eye[i]) * alpha;
                cur.look[i] += (look[i] - cur.look[i]) * alpha;
            }
        }
        cur.time = atTick;
        return state(cam, cur.eye, cur.look);
    }

    private static float bodyYaw(Entity e, float partialTick) {
        // Living entities use the interpolated body rotation, so the rig ignores head turns.
        return e instanceof LivingEntity le
                ? Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot)
                : e.getViewYRot(partialTick);
    }

    /** Eye + look point to the yaw/pitch state (y is the feet Y). */
    private static double[] state(ReplayProject.Camera cam, double[] eye, double[] look) {
        double dx = look[0] - eye[0];
        double dy = look[1] - eye[1];
        double dz = look[2] - eye[2];
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // State y is the feet, so eye height is subtracted back out.
        return CameraPath.clamp(new double[]{
                eye[0], eye[1] - EYE_HEIGHT, eye[2], yaw, pitch, cam.roll, cam.fov});
    }

    /** Resolve the saved target back to a live entity, cached between frames. */
    private static Entity find(ReplayProject.Camera cam, Follow cur) {
        return findAim(cam.target, cur);
    }

    private static Entity findEntity(String target, Follow cur) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || target == null || target.isEmpty()) {
            return null;
        }
        UUID uuid;
        try {
            // A target that is not a UUID string resolves to no entity.
            uuid = UUID.fromString(target);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        Entity cached = cur.entity;
        // The cache holds only while the entity is not removed, is in the current level and has
        // the same UUID.
        if (cached != null && !cached.isRemoved() && cached.level() == mc.level && uuid.equals(cached.getUUID())) {
            return cached;
        }
        cur.entity = null;
        for (Entity e : mc.level.entitiesForRendering()) {
            // The local player is skipped, so the viewer is never followed or aimed at. The scan
            // is linear over rendered entities.
            if (e != mc.player && !e.isRemoved() && uuid.equals(e.getUUID())) {
                cur.entity = e;
                return e;
            }
        }
        return null;
    }

    /** Per-camera persistent state. */
    private static final class Follow {
        /**
         * NaN makes the first live dt NaN, which forces a snap.
         */
        double time = Double.NaN; // atTick of the last composed frame
        double[] eye;
        double[] look;
        Entity entity;
    }
}
