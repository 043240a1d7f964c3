// Stand-in for the host's TickRateManager: the level's tick rate and freeze, written from the mod's calls.
package net.minecraft.world;

public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float rate) {
        tickrate = Math.max(rate, 1.0F);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
