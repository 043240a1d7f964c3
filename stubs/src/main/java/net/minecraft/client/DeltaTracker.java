// Stand-in for the host's DeltaTracker: the frame's partial tick, from a wall-clock timer, written from the mod's calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Counts whole game ticks from wall time; deltaTickResidual is the partial tick. */
    class Timer implements DeltaTracker {
        private final float msPerTick;
        private float deltaTicks;
        private float deltaTickResidual;
        private long lastMs;

        public Timer(float ticksPerSecond, long timeMs) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastMs = timeMs;
        }

        /** Returns the number of whole ticks to run this frame. */
        public int advanceGameTime(long timeMs) {
            deltaTicks = (timeMs - lastMs) / msPerTick;
            lastMs = timeMs;
            deltaTickResidual += deltaTicks;
            int ticks = (int) deltaTickResidual;
            deltaTickResidual -= ticks;
            return ticks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return deltaTickResidual;
        }
    }
}
