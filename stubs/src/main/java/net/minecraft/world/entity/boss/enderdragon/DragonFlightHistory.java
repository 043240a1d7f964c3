// Stand-in for the host's DragonFlightHistory: the dragon's recent heights and yaws, written from the mod's calls.
package net.minecraft.world.entity.boss.enderdragon;

public class DragonFlightHistory {
    private static final int LENGTH = 64;
    private final double[] y = new double[LENGTH];
    private final float[] yRot = new float[LENGTH];
    private int head = -1;

    /** Adds the newest sample, overwriting the oldest. */
    public void record(double y, float yRot) {
        head = (head + 1) % LENGTH;
        this.y[head] = y;
        this.yRot[head] = yRot;
    }
}
