package com.sytelix.justreplay.gui.ui;

import net.minecraft.util.Util;

/**
 * All motion in the overlay, driven by real time so it never depends on the client tick rate.
 * {@link Value} springs toward a target each frame; the easing helpers shape plain progress.
 */
public final class Anim {
    private Anim() {}

    public static long now() {
        return Util.getMillis();
    }

    public static float clamp01(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    public static float easeOutCubic(float t) {
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    public static float easeInOutCubic(float t) {
        t = clamp01(t);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /** {@code 0..1} of {@code duration} ms elapsed since {@code start} (a {@link #now()} timestamp). */
    public static float progress(long start, long duration) {
        // A duration of 0 or less is treated as 1 ms, which avoids dividing by zero; the result is
        // then 1 almost at once.
        return clamp01((now() - start) / (float) Math.max(1L, duration));
    }

    /**
     * Exponential spring toward a target. Frame-rate independent: {@code rate} is how fast it
     * homes in (per second), so the same feel at 60 fps and at 240.
     */
    public static final class Value {
        private float value;
        private float target;
        private final float rate;
        private long last;

        public Value(float initial, float rate) {
            this.value = initial;
            this.target = initial;
            this.rate = rate;
            this.last = now();
        }

        public float to(float target) {
            this.target = target;
            return get();
        }

        public float get() {
            long t = now();
            // The step is capped at 250 ms, so one long frame moves the spring by a bounded
            // fraction instead of the whole gap.
            float dt = Math.min(250f, t - last) / 1000f;
            last = t;
            if (value != target) {
                // Closes the fraction 1 - e^(-rate*dt) of the gap. For example, rate 14 and dt 16
                // ms closes about 20% of the remaining distance.
                value += (target - value) * (1f - (float) Math.exp(-rate * dt));
                // Snaps once within 0.05% of the target (and never less than 0.0005 absolute), so
                // value reaches target exactly and settled() can turn true.
                if (Math.abs(target - value) < 0.0005f * Math.max(1f, Math.abs(target))) {
                    value = target;
                }
            }
            return value;
        }

        public float target() {
            return target;
        }

        public void snap(float v) {
            value = v;
            target = v;
            // Resetting the clock keeps the time before the snap from counting as the next frame's
            // step.
            last = now();
        }

        public boolean settled() {
            return value == target;
        }
    }
}
