package com.sytelix.justreplay.client;

import com.sytelix.justreplay.mixin.MinecraftTimeAccessor;
import com.sytelix.justreplay.replay.TimeControl;

import net.minecraft.client.Minecraft;

/**
 * The interpolation fraction used by everything that renders while the replay clock may be held.
 */
public final class Frames {
    private Frames() {}

    /**
     * The interpolation fraction to render the current frame with. While frozen it is exactly 1.0, so every
     * frame shows the same settled pose.
     */
    public static float partialTick() {
        // While frozen the fraction is a fixed 1f, not the timer's, so the pose does not drift
        // between frames as the timer runs.
        return TimeControl.isFrozen() ? 1f : realPartialTick();
    }

    /** The fraction from the real timer, or the one kept at pause while the game is paused. */
    public static float realPartialTick() {
        Minecraft mc = Minecraft.getInstance();
        // When isPaused is true the fraction kept at pause is used; otherwise the delta tracker
        // supplies it.
        return mc.isPaused() ? ((MinecraftTimeAccessor) mc).justreplay$pausePartialTick() : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
