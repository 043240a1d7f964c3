// Stand-in for the host's DeltaTracker: the frame's partial tick, from a wall-clock timer, written from the mod's calls.
package net.minecraft.client;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Counts whole game ticks from wall time at the tick length the provider gives; deltaTickResidual is the partial tick. */
    class Timer implements DeltaTracker {
        private final float msPerTick;
        private final FloatUnaryOperator targetMsPerTick;
        private float deltaTicks;
        private float deltaTickResidual;
        private long lastMs;

        public Timer(float ticksPerSecond, long timeMs, FloatUnaryOperator targetMsPerTick) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastMs = timeMs;
            this.targetMsPerTick = targetMsPerTick;
        }

        /** Returns the number of whole ticks to run this frame. */
        public int advanceGameTime(long timeMs) {
            deltaTicks = (timeMs - lastMs) / targetMsPerTick.apply(msPerTick);
            lastMs = timeMs;
            deltaTickResidual += deltaTicks;
            int ticks = (int) deltaTickResidual;
            deltaTickResidual -= ticks;
            return ticks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            // Ignores runsNormally and any pause, unlike Minecraft's timer, which gives a held
            // partial tick while the game is paused or frozen.
            return deltaTickResidual;
        }
    }
}
