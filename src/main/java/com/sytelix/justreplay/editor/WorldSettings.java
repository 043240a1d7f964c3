package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.editor.fx.FxEffect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The time of day, moon phase and weather the finished film shows.
 *
 * <p>In RECORDED nothing is touched and any keys are ignored. In FIXED the value below holds for
 * the whole timeline, or is driven by keys when there are any.</p>
 */
public final class WorldSettings {
    /** Ticks in one day. */
    public static final int DAY = 24000;

    public static final String TIME_RECORDED = "RECORDED";
    public static final String TIME_FIXED = "FIXED";

    public static final String WEATHER_RECORDED = "RECORDED";
    public static final String WEATHER_CLEAR = "CLEAR";
    public static final String WEATHER_RAIN = "RAIN";
    public static final String WEATHER_THUNDER = "THUNDER";

    public static final List<String> WEATHERS = List.of(WEATHER_RECORDED, WEATHER_CLEAR, WEATHER_RAIN, WEATHER_THUNDER);

    /** RECORDED or FIXED. */
    public String timeMode = TIME_RECORDED;

    /** Fixed time of day, 0..24000. */
    public float time = 6000f;

    /** Keys driving the time of day over the timeline. */
    public List<FxEffect.Key> timeKeys = new ArrayList<>();

    /** 0..7, or -1 to leave the recorded moon phase alone. */
    public int moonPhase = -1;

    /** RECORDED, CLEAR, RAIN or THUNDER. */
    public String weather = WEATHER_RECORDED;

    /** Rain level, 0..1. */
    public float rain = 1f;
    public List<FxEffect.Key> rainKeys = new ArrayList<>();

    /** Thunder level, 0..1. */
    public float thunder = 1f;
    public List<FxEffect.Key> thunderKeys = new ArrayList<>();

    public boolean timeOverridden() {
        return TIME_FIXED.equals(timeMode);
    }

    public boolean weatherOverridden() {
        return !WEATHER_RECORDED.equals(weather);
    }

    /** Whether anything is overridden at all. */
    public boolean active() {
        return timeOverridden() || weatherOverridden() || moonPhase >= 0;
    }

    /** The time to show at a tick: the fixed value, or interpolated between keys. */
    public double timeAt(double t) {
        if (timeKeys.isEmpty()) {
            return time;
        }

        // Each key is unwrapped to the first value not below the previous one, so time only runs
        // forward across keys: a morning key after an evening key continues into the next day
        // instead of running the sun backwards.
        int n = timeKeys.size();
        double[] values = new double[n];
        // Negative infinity lets the first key keep its own value.
        double prev = Double.NEGATIVE_INFINITY;

        // Keys 18000 then 6000 unwrap to 18000 and 30000; values may exceed DAY, and the result is
        // returned without wrapping.
        for (int i = 0; i < n; i++) {
            double v = timeKeys.get(i).value;

            while (v < prev) {
                v += DAY;
            }

            values[i] = v;
            prev = v;
        }

        return interpolate(timeKeys, values, t);
    }

    public float rainAt(double t) {
        return rainKeys.isEmpty() ? rain : (float) interpolate(rainKeys, null, t);
    }

    public float thunderAt(double t) {
        return thunderKeys.isEmpty() ? thunder : (float) interpolate(thunderKeys, null, t);
    }

    private static double interpolate(List<FxEffect.Key> keys, double[] values, double t) {
        int n = keys.size();

        // Keys must be non-empty and sorted by tick, as the binary search below relies on; before
        // the first or after the last key, that key's value holds.
        if (t <= keys.get(0).tick) {
            return v(keys, values, 0);
        }

        if (t >= keys.get(n - 1).tick) {
            return v(keys, values, n - 1);
        }

        int lo = 0;
        int hi = n - 1;

        // Holds keys[lo].tick <= t < keys[hi].tick while narrowing.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;

            if (keys.get(mid).tick <= t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        FxEffect.Key a = keys.get(lo);
        FxEffect.Key b = keys.get(hi);
        // The max keeps two keys on the same tick from dividing by zero.
        double f = (t - a.tick) / Math.max(1, b.tick - a.tick);

        if (a.ease) {
            // Smoothstep: f = 0.25 becomes 0.15625. The earlier key's ease flag shapes the
            // segment.
            f = f * f * (3 - 2 * f);
        }

        double va = v(keys, values, lo);

        return va + (v(keys, values, hi) - va) * f;
    }

    private static double v(List<FxEffect.Key> keys, double[] values, int i) {
        return values != null ? values[i] : keys.get(i).value;
    }

    // ------------------------------------------------------------------ KEYFRAME EDITING

    /** Sets the key at this tick, adding one (kept sorted) or updating in place. */
    public static void setKey(List<FxEffect.Key> keys, int tick, float value) {
        // A matching tick is updated in place, so this never adds a second key at a tick.
        for (FxEffect.Key k : keys) {
            if (k.tick == tick) {
                k.value = value;
                return;
            }
        }

        keys.add(new FxEffect.Key(tick, value));
        // Kept sorted because interpolate's binary search needs ticks in order.
        keys.sort(Comparator.comparingInt(k -> k.tick));
    }

    public static FxEffect.Key keyAt(List<FxEffect.Key> keys, int tick) {
        for (FxEffect.Key k : keys) {
            if (k.tick == tick) {
                return k;
            }
        }

        return null;
    }

    /** Folds hand-edited values back into their valid ranges. */
    public void normalize() {
        if (!TIME_FIXED.equals(timeMode)) {
            timeMode = TIME_RECORDED;
        }

        // Unknown weather names fall back to RECORDED, as any timeMode other than FIXED does
        // above.
        if (weather == null || !WEATHERS.contains(weather)) {
            weather = WEATHER_RECORDED;
        }

        if (timeKeys == null) {
            timeKeys = new ArrayList<>();
        }

        if (rainKeys == null) {
            rainKeys = new ArrayList<>();
        }

        if (thunderKeys == null) {
            thunderKeys = new ArrayList<>();
        }

        time = wrap(time);
        rain = unit(rain);
        thunder = unit(thunder);
        // Below -1 becomes -1, leaving the recorded phase; above 7 becomes 7.
        moonPhase = Math.max(-1, Math.min(7, moonPhase));

        fix(timeKeys, true);
        fix(rainKeys, false);
        fix(thunderKeys, false);
    }

    private static void fix(List<FxEffect.Key> keys, boolean time) {
        // Nulls go first so the loop below never dereferences one.
        keys.removeIf(k -> k == null);

        for (FxEffect.Key k : keys) {
            k.tick = Math.max(0, k.tick);
            k.value = time ? wrap(k.value) : unit(k.value);
        }

        // Sorted by tick as interpolate requires; List.sort is stable, so keys sharing a tick keep
        // their order.
        keys.sort(Comparator.comparingInt(k -> k.tick));
    }

    /** One day wraps around itself; everything stored is folded into 0..24000. */
    public static float wrap(float time) {
        // NaN and infinities fall back to 6000, the field's default.
        if (!Float.isFinite(time)) {
            return 6000f;
        }

        // Java's % keeps the sign: -1000 stays -1000 and becomes 23000, while 24000 gives 0, so
        // stored values lie in [0, 24000).
        float t = time % DAY;

        return t < 0 ? t + DAY : t;
    }

    private static float unit(float v) {
        // Math.max and Math.min pass NaN through, so non-finite values are caught first and become
        // 1, the default.
        return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 1f;
    }
}
