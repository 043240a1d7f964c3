package com.sytelix.justreplay.editor;

import java.util.List;

import net.minecraft.util.Mth;

/**
 * Spline evaluation of the camera path. Turns the keyframes into a
 * continuous curve over their tick domain, at a speed decided by the
 * {@link Timing}:
 * <ul>
 *     <li>{@link Timing#KEYFRAMES} — speed follows the keyframe spacing.</li>
 *     <li>{@link Timing#CONSTANT_SPEED} — arc-length reparameterization
 *     (tabulated lengths): constant world speed.</li>
 * </ul>
 * With {@code ease}, constant-speed timing follows a smoothstep profile.
 * Yaw and roll are unwrapped between keyframes, so crossing 180° takes the
 * short way. All channels (x y z, yaw pitch, roll, fov) are interpolated
 * jointly.
 */
public final class CameraPath {

    /** Curve family. */
    public enum Curve { CATMULL_ROM, BEZIER, LINEAR }

    /** Speed-vs-position law. */
    public enum Timing { KEYFRAMES, CONSTANT_SPEED }

    /**
     * Seven channels, in order x, y, z, yaw, pitch, roll, fov. This order is relied on by index
     * throughout.
     */
    private static final int CHANNELS = 7;
    private static final int SAMPLES_PER_SEGMENT = 48;

    private final double[][] points;
    private final int[] ticks;
    private final Curve curve;
    private final Timing timing;
    private final boolean ease;
    // Tabulated cumulative arc lengths over u ∈ [0, n-1], built lazily.
    private double[] arcLength;

    public CameraPath(List<ReplayProject.CameraKeyframe> keyframes, Curve curve, Timing timing, boolean ease) {
        int n = keyframes.size();
        this.points = new double[n][];
        this.ticks = new int[n];
        this.curve = curve;
        this.timing = timing;
        this.ease = ease;
        for (int i = 0; i < n; i++) {
            ReplayProject.CameraKeyframe k = keyframes.get(i);
            this.ticks[i] = k.tick;
            this.points[i] = new double[]{k.x, k.y, k.z, k.yaw, k.pitch, k.roll, k.fov};
            if (i > 0) {
                double[] prev = this.points[i - 1];
                // Unwraps yaw and roll against the previous keyframe. With prev 170 and next -170,
                // the next becomes 170 + wrapDegrees(-340) = 190, so the path turns 20° rather
                // than 340°. Pitch is not unwrapped.
                this.points[i][3] = prev[3] + Mth.wrapDegrees(this.points[i][3] - prev[3]);
                this.points[i][5] = prev[5] + Mth.wrapDegrees(this.points[i][5] - prev[5]);
            }
        }
    }

    public static CameraPath of(ReplayProject.Camera camera) {
        return new CameraPath(camera.keyframes,
            parse(Curve.class, camera.curve, Curve.CATMULL_ROM),
            parse(Timing.class, camera.timing, Timing.CONSTANT_SPEED),
            camera.ease);
    }

    /** Path of the selected camera. */
    public static CameraPath of(ReplayProject project) {
        return of(project.selected());
    }

    /** Tolerant enum parse: null or unknown names give the fallback. */
    public static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            // Names must match the constant exactly, including case. Null is checked here because
            // Enum.valueOf throws on a null name.
            return name == null ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public int size() {
        return points.length;
    }

    /**
     * Interpolated state {@code {x, y, z, yaw, pitch, roll, fov}} at the given
     * fractional tick (yaw unwrapped like the keyframes). Null for an empty
     * path, a copy of the keyframe for a single one, and clamped to the
     * endpoints outside the keyframe range.
     * Catmull-Rom with edge duplication passes exactly through every keyframe.
     */
    public double[] sample(double time) {
        int n = points.length;
        if (n == 0) {
            return null;
        }
        if (n == 1) {
            return points[0].clone();
        }
        double start = ticks[0];
        double end = ticks[n - 1];
        double u;
        // When all ticks are equal or the last is not after the first, the path stays at u = 0.
        // This also avoids dividing by end - start.
        if (time <= start || end <= start) {
            u = 0.0;
        } else if (time >= end) {
            u = n - 1;
        } else if (timing == Timing.KEYFRAMES) {
            int i = 0;
            // The linear scan stops at n - 2, so ticks[i + 1] is always in range.
            while (i < n - 2 && time >= ticks[i + 1]) {
                i++;
            }
            // The span is floored at 1e-6, so duplicate keyframe ticks do not divide by zero.
            double span = Math.max(1.0e-6, ticks[i + 1] - ticks[i]);
            u = i + (time - ticks[i]) / span;
        } else {
            double g = (time - start) / (end - start);
            if (ease) {
                // Smoothstep: g = 0.25 becomes 0.15625 and g = 0.5 stays 0.5. The endpoints 0 and
                // 1 are unchanged.
                g = g * g * (3.0 - 2.0 * g);
            }
            u = uAtDistance(g * totalLength());
        }
        return clamp(evaluate(u));
    }

    /** Evaluates [x y z yaw pitch roll fov] at a fractional keyframe index. */
    public double[] evaluate(double u) {
        int n = points.length;
        u = Math.max(0.0, Math.min(n - 1, u));
        return switch (curve) {
            case LINEAR -> linear(u);
            case BEZIER -> bspline(u);
            case CATMULL_ROM -> catmullRom(u);
        };
    }

    /** Piecewise-linear interpolation. */
    private double[] linear(double u) {
        // Capping at n - 2 makes u = n - 1 evaluate as f = 1 on the last segment instead of
        // indexing past the end.
        int i = Math.min((int) Math.floor(u), points.length - 2);
        double f = u - i;
        double[] a = points[i];
        double[] b = points[i + 1];
        double[] out = new double[CHANNELS];
        for (int c = 0; c < CHANNELS; c++) {
            out[c] = a[c] + (b[c] - a[c]) * f;
        }
        return out;
    }

    /** Uniform Catmull-Rom, endpoints duplicated (interpolating). */
    private double[] catmullRom(double u) {
        int n = points.length;
        int i = Math.min((int) Math.floor(u), n - 2);
        double t = u - i;
        // The neighbours p0 and p3 are clamped at the ends, which duplicates the endpoints.
        double[] p0 = points[Math.max(0, i - 1)];
        double[] p1 = points[i];
        double[] p2 = points[i + 1];
        double[] p3 = points[Math.min(n - 1, i + 2)];
        double t2 = t * t;
        double t3 = t2 * t;
        double[] out = new double[CHANNELS];
        for (int c = 0; c < CHANNELS; c++) {
            out[c] = 0.5 * ((2.0 * p1[c])
                + (-p0[c] + p2[c]) * t
                + (2.0 * p0[c] - 5.0 * p1[c] + 4.0 * p2[c] - p3[c]) * t2
                + (-p0[c] + 3.0 * p1[c] - 3.0 * p2[c] + p3[c]) * t3);
        }
        return out;
    }

    /**
     * Uniform cubic B-spline with endpoints tripled as control points:
     * smooth but approximating, it passes near the interior keyframes while
     * the endpoints stay exact.
     */
    private double[] bspline(double u) {
        int n = points.length;
        // Tripling both endpoints gives n + 4 control points, hence n + 1 segments. With n = 3
        // there are 4 segments, so v = u / 2 * 4.
        int segments = n + 1;                       // segments of the extended control polygon
        double v = u / (n - 1) * segments;          // spline parameter in [0, segments]
        // v can equal segments at u = n - 1, so s is capped and t reaches 1 on the last segment.
        int s = Math.min((int) Math.floor(v), segments - 1);
        double t = v - s;
        double[] p0 = control(s);
        double[] p1 = control(s + 1);
        double[] p2 = control(s + 2);
        double[] p3 = control(s + 3);
        double it = 1.0 - t;
        double b0 = it * it * it / 6.0;
        double b1 = (3.0 * t * t * t - 6.0 * t * t + 4.0) / 6.0;
        double b2 = (-3.0 * t * t * t + 3.0 * t * t + 3.0 * t + 1.0) / 6.0;
        double b3 = t * t * t / 6.0;
        double[] out = new double[CHANNELS];
        for (int c = 0; c < CHANNELS; c++) {
            out[c] = b0 * p0[c] + b1 * p1[c] + b2 * p2[c] + b3 * p3[c];
        }
        return out;
    }

    /** Clamped accessor for the endpoint-extended control polygon (index -2..n+1). */
    private double[] control(int index) {
        // Shifted by 2 and clamped, so control(0), control(1) and control(2) are all points[0]. At
        // s = 0, t = 0 the weights 1/6, 4/6, 1/6 all land on the first keyframe exactly.
        index -= 2;
        return points[Math.max(0, Math.min(points.length - 1, index))];
    }

    /** Total arc length over the full domain. */
    private double totalLength() {
        double[] table = arcTable();
        return table[table.length - 1];
    }

    /** Tabulated cumulative arc lengths: {@code table[i]} = length up to u = i/SAMPLES. */
    private double[] arcTable() {
        if (arcLength == null) {
            int n = points.length;
            // Built only once and cached, so keyframe data cannot change after construction. With
            // n = 2 this gives 48 samples and a table of 49 entries.
            int samples = (n - 1) * SAMPLES_PER_SEGMENT;
            arcLength = new double[samples + 1];
            double[] prev = evaluate(0.0);
            for (int j = 1; j <= samples; j++) {
                double[] cur = evaluate(j / (double) SAMPLES_PER_SEGMENT);
                double dx = cur[0] - prev[0];
                double dy = cur[1] - prev[1];
                double dz = cur[2] - prev[2];
                // Rotation counts a little too, so pure turns still take time.
                double turn = Math.abs(cur[3] - prev[3])
                    + Math.abs(cur[4] - prev[4]);
                arcLength[j] = arcLength[j - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz)
                    + turn * 0.05 + 1.0e-9;
                prev = cur;
            }
        }
        return arcLength;
    }

    /** Inverse of the arc length: the u whose cumulative length equals the distance. */
    private double uAtDistance(double distance) {
        double[] table = arcTable();
        int lo = 0;
        int hi = table.length - 1;
        // The loop keeps table[lo] <= distance < table[hi], or lo = 0 when the distance is below
        // every entry.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (table[mid] <= distance) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double span = table[hi] - table[lo];
        double f = span <= 0.0 ? 0.0 : (distance - table[lo]) / span;
        // Converts a table index back to u. With lo = 60 and f = 0.5, u = 60.5 / 48 ≈ 1.26.
        return (lo + f) / SAMPLES_PER_SEGMENT;
    }

    /** Clamps pitch to [-90, 90] and fov to [1, 170]. */
    static double[] clamp(double[] state) {
        // The given array is modified in place and also returned.
        state[4] = Math.max(-90.0, Math.min(90.0, state[4]));
        state[6] = Math.max(1.0, Math.min(170.0, state[6]));
        return state;
    }
}
