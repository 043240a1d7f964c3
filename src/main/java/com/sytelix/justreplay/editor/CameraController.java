package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.editor.fx.FxEngine;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the player camera along the project's camera path while a replay
 * session runs with the camera path active. The sample is taken every
 * rendered frame with the frame's partial tick, so motion stays smooth
 * between ticks.
 */
public final class CameraController {

    /** The last frame's sampled camera state, or null. */
    private static double[] lastState;

    private CameraController() {
    }

    /**
     * Interpolated timeline position for this frame: the playback cursor
     * while paused, otherwise the previous step position advanced by the
     * partial tick.
     */
    public static double frameTime(ReplaySession session, float partialTick) {
        Playback playback = session.playback();
        if (playback.isPaused()) {
            return playback.cursor();
        }
        // Step is at least 1 and the result never goes below 0. With cursor 100, step 2 and
        // partial 0.5, the time is 100 - 2 + 1 = 99.
        int step = Math.max(1, playback.lastStep());
        return Math.max(0.0F, playback.cursor() - step + partialTick * step);
    }

    /** Places the player at the sampled camera state for this frame. */
    public static void onRenderFrame(float partialTick) {
        // Cleared first so that roll() and fov() return null on every early return below.
        lastState = null;
        ReplaySession session = ReplaySession.current();
        Minecraft mc = Minecraft.getInstance();
        if (session == null || !ReplaySession.isRunning() || !session.isCameraPathActive()
            || mc.player == null) {
            return;
        }
        double time = frameTime(session, partialTick);
        double[] state = CameraRig.sampleProject(session.project(), time, partialTick, true);
        // An active effect's camera state takes precedence over the path.
        double[] outgoing = FxEngine.outgoingState(session.project(), time, partialTick);
        if (outgoing != null) {
            state = outgoing;
        }
        if (state == null) {
            return;
        }
        LocalPlayer player = mc.player;
        // Indices 0–2 are position, 3 is yaw and 4 is pitch. Index 5 (roll) and index 6 (fov) are
        // read later through roll() and fov().
        Playback.placeCamera(player, new Vec3(state[0], state[1], state[2]),
            (float) state[3], (float) state[4]);
        lastState = state;
    }

    /** Roll applied this frame, or null if no camera state was applied. */
    public static Float roll() {
        return lastState == null ? null : (float) lastState[5];
    }

    /** Fov applied this frame, or null if no camera state was applied. */
    public static Double fov() {
        return lastState == null ? null : lastState[6];
    }
}
