/*
 * Keeps WaterFrames video displays in step with the replay clock through reflection resolved once.
 * onDataChanged anchors a display by recording its tick together with the replay tick it arrived
 * at, in a weakly keyed map of tracks. tick then rewrites each tracked display's tick from that
 * anchor and the replay cursor, and aligns its media player's pause, mute, speed and time.
 * syncFrame repeats the player step for each export frame with partial-tick precision. Stale tiles
 * are dropped in tick, and clear empties all tracks.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.replay.Playback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2586;
import net.minecraft.class_310;

/**
 * Drives WaterFrames video displays from the replay clock.
 *
 * <p>Everything is reflective because WaterFrames is optional.
 */
public final class WaterFramesCompat {
    /**
     * These class names are fixed strings; if any one no longer resolves, reflect throws and the
     * sync is turned off.
     */
    private static final String TILE = "me.srrapero720.waterframes.common.block.entity.DisplayTile";
    private static final String DATA = "me.srrapero720.waterframes.common.block.data.DisplayData";
    private static final String DISPLAY = "me.srrapero720.waterframes.client.display.Display";
    private static final String PLAYER = "org.watermedia.api.player.videolan.BasePlayer";

    /** Drift beyond this (ms), scaled by the replay speed, gets a corrective seek. */
    private static final long MAX_DRIFT_MS = 1_000L;

    /** Per-display anchor and seek bookkeeping. */
    private static final class Track {
        /** Display tick when the track was last anchored. */
        int baseTick;
        /** Replay tick carrying baseTick. */
        int baseReplayTick;
        /** Playback seek count last synced. */
        int lastSeekCount = -1;
        /** Video position (ms) last seeked to, to avoid redundant seeks. */
        long lastFrameTarget = Long.MIN_VALUE;
        /** Speed last pushed to the player. */
        float lastSpeed = -1.0f;
    }

    /** Display tile to its replay anchor, weakly keyed. */
    private static final Map<class_2586, Track> TRACKS = new WeakHashMap<>();

    /** WaterFrames reflection bundle, resolved once. */
    private record Reflect(Field data, Field display,
                           Field tick, Field tickMax, Field loop, Field paused, Field active, Field muted,
                           Field mediaPlayer,
                           Method isSafeUse, Method isValid, Method isPaused, Method setPauseMode,
                           Method getTime, Method seekTo, Method setSpeed, Method isMuted, Method setMuteMode,
                           Method isLive, Method isSeekAble) {
    }

    /**
     * Null until resolved and after a failure; reflectFailed tells those two cases apart.
     */
    private static Reflect reflect;
    private static boolean reflectFailed;

    private WaterFramesCompat() {
    }

    /**
     * When ReplayCompat.WATERFRAMES is false, the lookup is marked failed without any warning, so
     * every later call returns null at once.
     */
    private static Reflect reflect() {
        if (reflect != null || reflectFailed) {
            return reflect;
        }
        if (!ReplayCompat.WATERFRAMES) {
            reflectFailed = true;
            return null;
        }
        try {
            ClassLoader loader = WaterFramesCompat.class.getClassLoader();
            Class<?> tile = Class.forName(TILE, false, loader);
            Class<?> data = Class.forName(DATA, false, loader);
            Class<?> display = Class.forName(DISPLAY, false, loader);
            Class<?> player = Class.forName(PLAYER, false, loader);
            // mediaPlayer is read through getDeclaredField and setAccessible, while every other
            // member is looked up as a public one.
            Field mediaPlayer = display.getDeclaredField("mediaPlayer");
            mediaPlayer.setAccessible(true);
            reflect = new Reflect(
                    tile.getField("data"),
                    tile.getField("display"),
                    data.getField("tick"),
                    data.getField("tickMax"),
                    data.getField("loop"),
                    data.getField("paused"),
                    data.getField("active"),
                    data.getField("muted"),
                    mediaPlayer,
                    player.getMethod("isSafeUse"),
                    player.getMethod("isValid"),
                    player.getMethod("isPaused"),
                    player.getMethod("setPauseMode", boolean.class),
                    player.getMethod("getTime"),
                    player.getMethod("seekTo", long.class),
                    player.getMethod("setSpeed", float.class),
                    player.getMethod("isMuted"),
                    player.getMethod("setMuteMode", boolean.class),
                    player.getMethod("isLive"),
                    player.getMethod("isSeekAble"));
            JustReplay.LOGGER.info("WaterFrames detected: in-world videos follow the replay clock");
        } catch (Throwable throwable) {
            reflectFailed = true;
            ReplayCompat.warnOnce("waterframes.reflect",
                    "WaterFrames support disabled, its classes changed", throwable);
        }
        return reflect;
    }

    /**
     * Display data hook: remembers the replay tick that `display.tick`
     * was just set at, and anchors the display's ticking against it.
     */
    public static void onDataChanged(class_2586 tile) {
        // Only tiles in a level for which method_8608 is true are anchored; tiles without a level
        // are ignored.
        if (tile == null || tile.method_10997() == null || !tile.method_10997().method_8608()) {
            return;
        }
        Playback playback = ReplayCompat.playback();
        Reflect refl = reflect();
        // Without a playback there is no replay clock to anchor against.
        if (playback == null || refl == null) {
            return;
        }
        try {
            Object data = refl.data.get(tile);
            // A non-negative dispatchTick is taken over the cursor as the replay tick the data
            // arrived at.
            int replayTick = Playback.dispatchTick() >= 0 ? Playback.dispatchTick() : playback.cursor();
            Track track = TRACKS.computeIfAbsent(tile, k -> new Track());
            track.baseTick = refl.tick.getInt(data);
            track.baseReplayTick = replayTick;
            // With the count reset to -1, the next syncPlayer sees a changed seek count, unless
            // seekCount itself is -1, and seeks the video to the new anchor.
            track.lastSeekCount = -1;
        } catch (Throwable throwable) {
            ReplayCompat.warnOnce("waterframes.anchor",
                    "Cannot read WaterFrames display data", throwable);
        }
    }

    /** Drives the display tick from the replay clock and syncs the players; drops stale displays. */
    static void tick(class_310 mc, Playback playback) {
        Reflect refl = reflect();
        // Displays are driven only after onDataChanged has anchored at least one of them.
        if (refl == null || TRACKS.isEmpty()) {
            return;
        }
        boolean exporting = VideoExporter.isActive();
        // Iterates a copy of the entries so that stale tiles can be removed from TRACKS inside the
        // loop.
        for (var entry : new ArrayList<>(TRACKS.entrySet())) {
            class_2586 tile = entry.getKey();
            // A track is dropped if its key is null, if method_11015 is true, or if its level is
            // not mc.field_1687.
            if (tile == null || tile.method_11015() || tile.method_10997() != mc.field_1687) {
                TRACKS.remove(tile);
                continue;
            }
            try {
                Object data = refl.data.get(tile);
                // The display tick is written back before syncPlayer runs, because syncPlayer
                // reads it to compute the video target.
                refl.tick.setInt(data, displayTick(refl, data, entry.getValue(), playback.cursor()));
                // A partialTick of 0 aims at the whole tick, and while exporting the player is
                // also paused and muted here.
                syncPlayer(refl, tile, data, entry.getValue(), playback, 0.0f, exporting);
            } catch (Throwable throwable) {
                ReplayCompat.warnOnce("waterframes.sync",
                        "Cannot sync a WaterFrames display with the replay", throwable);
            }
        }
    }

    /**
     * Moves every synced video to this frame's exact time, with partial-tick
     * precision, as during the export.
     */
    static void syncFrame(Playback playback, float partialTick) {
        Reflect refl = reflect();
        if (refl == null) {
            return;
        }
        for (var entry : new ArrayList<>(TRACKS.entrySet())) {
            class_2586 tile = entry.getKey();
            // Stale tiles are only skipped here, not removed, and their level is not checked.
            if (tile == null || tile.method_11015()) {
                continue;
            }
            try {
                // exporting is always passed as true, so the player is paused, muted and seeked to
                // the exact frame time.
                syncPlayer(refl, tile, refl.data.get(tile), entry.getValue(), playback, partialTick, true);
            } catch (Throwable throwable) {
                ReplayCompat.warnOnce("waterframes.frame.sync",
                        "Cannot move a WaterFrames video to the export frame", throwable);
            }
        }
    }

    /**
     * The display tick matching `cursor`, looped or clamped to tickMax.
     * Paused or inactive displays stay on their anchored tick.
     */
    private static int displayTick(Reflect refl, Object data, Track track, int cursor)
            throws IllegalAccessException {
        // A paused or inactive display keeps its anchored tick however far the cursor moves.
        if (refl.paused.getBoolean(data) || !refl.active.getBoolean(data)) {
            return track.baseTick;
        }
        // The elapsed ticks are never negative, so a cursor before the anchor shows baseTick; the
        // addition is done in long to avoid int overflow.
        long tick = (long) track.baseTick + Math.max(0, cursor - track.baseReplayTick);
        int max = refl.tickMax.getInt(data);
        // Example: with baseTick 90 anchored at replay tick 100, cursor 130 gives 120; with
        // tickMax 100 that loops to 20, or is clamped to 100 when loop is off. A tickMax of 0 or
        // less means no bound.
        if (max > 0) {
            tick = refl.loop.getBoolean(data)
                    ? Math.floorMod(tick, (long) max)
                    : Math.min(tick, (long) max);
        }
        // The value is capped at Integer.MAX_VALUE before the narrowing cast, which can only
        // matter when there is no positive tickMax.
        return (int) Math.min(Integer.MAX_VALUE, tick);
    }

    /**
     * Aligns the player's pause, mute, speed and position with the display
     * and the replay. During the export the player stays paused and muted and
     * is seeked to each frame's time.
     */
    private static void syncPlayer(Reflect refl, class_2586 tile, Object data, Track track,
                                   Playback playback, float partialTick, boolean exporting) throws Exception {
        Object display = refl.display.get(tile);
        Object player = display == null ? null : refl.mediaPlayer.get(display);
        // A player that is missing, fails isSafeUse or fails isValid is left untouched.
        if (player == null
                || !(boolean) refl.isSafeUse.invoke(player)
                || !(boolean) refl.isValid.invoke(player)) {
            return;
        }

        boolean displayStopped = refl.paused.getBoolean(data) || !refl.active.getBoolean(data);
        // The player pauses during the export, when the display is stopped, or when the replay is
        // paused; setPauseMode is called only on a change.
        boolean pause = exporting || displayStopped || playback.isPaused();
        if ((boolean) refl.isPaused.invoke(player) != pause) {
            refl.setPauseMode.invoke(player, pause);
        }

        // Exporting forces mute, otherwise the display's own muted flag decides; setMuteMode is
        // called only on a change.
        boolean mute = exporting || refl.muted.getBoolean(data);
        if ((boolean) refl.isMuted.invoke(player) != mute) {
            refl.setMuteMode.invoke(player, mute);
        }

        // Live or non-seekable players get only pause and mute, and their speed and position are
        // left alone.
        if ((boolean) refl.isLive.invoke(player) || !(boolean) refl.isSeekAble.invoke(player)) {
            return;
        }
        float speed = playback.speed();
        // Speed is pushed only when it changed and never during the export, where the paused
        // player is moved by seeks alone.
        if (!exporting && speed != track.lastSpeed) {
            refl.setSpeed.invoke(player, speed);
            track.lastSpeed = speed;
        }

        // The target counts 50 ms per display tick; for example, tick 120 with partialTick 0.4
        // gives 6000 + 20 = 6020 ms. A stopped display ignores the partial tick.
        long target = (long) refl.tick.getInt(data) * 50L
                + (displayStopped ? 0L : (long) (partialTick * 50.0f));
        if (exporting) {
            // The player seeks only when the frame time moved, so several frames at the same time
            // cause a single seek.
            if (target != track.lastFrameTarget) {
                refl.seekTo.invoke(player, target);
                track.lastFrameTarget = target;
            }
            return;
        }

        // Cleared so the first export frame after live play always seeks, even to a time seeked to
        // before.
        track.lastFrameTarget = Long.MIN_VALUE;
        // Outside the export, seek only after a replay seek or a large drift.
        long drift = Math.abs(target - (long) refl.getTime.invoke(player));
        boolean seeked = playback.seekCount() != track.lastSeekCount;
        // Example: at speed 2 the allowed drift is 2000 ms, and speeds under 1 still allow 1000
        // ms; any change in the replay's seek count resyncs regardless of drift.
        if (seeked || drift > MAX_DRIFT_MS * (long) Math.max(1.0f, speed)) {
            refl.seekTo.invoke(player, target);
            track.lastSeekCount = playback.seekCount();
        }
    }

    /** A short description of the synced players. */
    public static String describe() {
        Reflect refl = reflect();
        if (refl == null) {
            return "n/a";
        }
        StringBuilder out = new StringBuilder();
        for (var entry : new ArrayList<>(TRACKS.entrySet())) {
            class_2586 tile = entry.getKey();
            // A key that has already been collected is skipped.
            if (tile == null) {
                continue;
            }
            try {
                Object data = refl.data.get(tile);
                Object display = refl.display.get(tile);
                Object player = display == null ? null : refl.mediaPlayer.get(display);
                out.append(tile.method_11016().method_23854())
                        .append(" tick=").append(refl.tick.getInt(data))
                        .append(" anchor=").append(entry.getValue().baseTick)
                        .append('@').append(entry.getValue().baseReplayTick);
                if (player != null) {
                    out.append(" video=").append(refl.getTime.invoke(player)).append("ms")
                            .append(" paused=").append(refl.isPaused.invoke(player))
                            .append(" muted=").append(refl.isMuted.invoke(player));
                } else {
                    out.append(" video=none");
                }
                out.append("; ");
            } catch (Throwable throwable) {
                // A tile that fails is reported inline, and the remaining tiles are still
                // described.
                out.append("error ").append(throwable).append("; ");
            }
        }
        // Returns "no display" when no tile added any text.
        return out.isEmpty() ? "no display" : out.toString();
    }

    /**
     * Drops every anchor, so no display is driven again until onDataChanged anchors it anew.
     */
    static void clear() {
        TRACKS.clear();
    }
}
