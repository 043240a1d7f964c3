package com.sytelix.justreplay.editor;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Smooth-cubic (Catmull-Rom) keyframe interpolation, shared by the camera and
 * the actor layer: the samplers map their keyframes to component arrays, so one
 * implementation serves both.
 */
public final class Interpolation {
    private Interpolation() {}

    /** Component accessor over a keyframe. */
    public interface Channels<T> {
        double[] values(T keyframe);
    }

    /**
     * Interpolates a component vector at {@code time}. Keyframes must be sorted
     * by tick; with none, returns {@code null}. Before the first and after the
     * last, the state holds (flat); in between, Catmull-Rom spans, interpolating
     * {@code angled} components along their shortest way (350°→10° passes
     * through 0°).
     */
    public static <T> double[] sample(List<T> keyframes, ToIntFunction<T> tick,
            Channels<T> channels, boolean[] angled, double time) {
        int n = keyframes.size();
        if (n == 0) {
            return null;
        }
        // Values are cloned so callers may modify the result without changing the keyframe.
        if (n == 1 || time <= tick.applyAsInt(keyframes.get(0))) {
            return channels.values(keyframes.get(0)).clone();
        }
        if (time >= tick.applyAsInt(keyframes.get(n - 1))) {
            return channels.values(keyframes.get(n - 1)).clone();
        }
        int i = 0;
        // Stops at the segment with tick(i) <= time < tick(i + 1); the bound n - 2 keeps i + 1
        // valid.
        while (i < n - 2 && time >= tick.applyAsInt(keyframes.get(i + 1))) {
            i++;
        }
        T c1 = keyframes.get(i);
        T c2 = keyframes.get(i + 1);
        // At the ends, the outer points repeat the segment's own endpoints.
        T c0 = keyframes.get(Math.max(0, i - 1));
        T c3 = keyframes.get(Math.min(n - 1, i + 2));
        double span = tick.applyAsInt(c2) - tick.applyAsInt(c1);
        // Two keyframes on the same tick give f = 0 instead of dividing by zero.
        double f = span > 0 ? (time - tick.applyAsInt(c1)) / span : 0.0;

        double[] v0 = channels.values(c0);
        double[] v1 = channels.values(c1);
        double[] v2 = channels.values(c2);
        double[] v3 = channels.values(c3);
        double[] out = new double[v1.length];
        for (int j = 0; j < out.length; j++) {
            double p0 = v0[j];
            double p1 = v1[j];
            double p2 = v2[j];
            double p3 = v3[j];
            if (angled[j]) {
                // Unwrap around the segment, tangents included, so Catmull-Rom
                // never takes the 350° detour to reach 10°.
                p0 = unwrap(p1, p0);
                p2 = unwrap(p1, p2);
                // p3 is unwrapped against the already unwrapped p2, so the chain stays continuous.
                // For example, p1 = 350 and p2 = 10 become 350 and 370.
                p3 = unwrap(p2, p3);
            }
            out[j] = catmullRom(p0, p1, p2, p3, f);
        }
        return out;
    }

    /** {@code value} shifted by a multiple of 360° onto {@code reference}'s branch (closest). */
    private static double unwrap(double reference, double value) {
        // Java % keeps the sign, so d lies in (-360, 360) before folding to [-180, 180]. For
        // example, reference 350 and value 10 give d = -340, which becomes 20, so the result is
        // 370.
        double d = (value - reference) % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return reference + d;
    }

    /** Catmull-Rom on [p1, p2] with tangents built from p0 and p3. */
    public static double catmullRom(double p0, double p1, double p2, double p3, double f) {
        double f2 = f * f;
        double f3 = f2 * f;
        // f = 0 yields p1 and f = 1 yields p2; the result is not wrapped back into [0, 360).
        return 0.5 * ((2 * p1)
                + (-p0 + p2) * f
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * f2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * f3);
    }

    // ---- Camera: x, y, z, yaw, pitch, roll (degrees), fov ----
    public static final boolean[] CAMERA_ANGLES = {false, false, false, true, false, true, false};

    /**
     * Keyframes must be sorted by tick. Yaw and roll take the shortest way, pitch does not.
     */
    public static double[] camera(List<ReplayProject.CameraKeyframe> keyframes, double time) {
        return sample(keyframes, k -> k.tick,
                k -> new double[]{k.x, k.y, k.z, k.yaw, k.pitch, k.roll, k.fov},
                CAMERA_ANGLES, time);
    }

    // ---- Actor: x, y, z, yaw, pitch ----
    public static final boolean[] ACTOR_ANGLES = {false, false, false, true, false};

    public static double[] actor(List<ReplayProject.ActorKeyframe> keyframes, double time) {
        return sample(keyframes, k -> k.tick,
                k -> new double[]{k.x, k.y, k.z, k.yaw, k.pitch}, ACTOR_ANGLES, time);
    }
}
