package com.sytelix.justreplay.compat;

import com.mojang.blaze3d.Blaze3D;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.export.ExportAudio;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.platform.Platform;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The one place where the optional mod integrations hang their hooks. Each integration
 * is only active when its mod is installed and supported on this target.
 */
public final class ReplayCompat {

    /**
     * Each flag is computed once, when this class is first loaded, and stays fixed for the run. A
     * mod that is installed but not supported on this target reads as false.
     */
    static final boolean EMOTECRAFT = isLoaded("emotecraft");
    static final boolean DISTANT_HORIZONS = isLoaded("distanthorizons");
    static final boolean BETTER_COMBAT = isLoaded("bettercombat");
    static final boolean ARMOURERS_WORKSHOP = isLoaded("armourers_workshop");
    static final boolean CURIOS = isLoaded("curios");
    static final boolean ENTITY_CULLING = isLoaded("entityculling");
    static final boolean JADE = isLoaded("jade");
    static final boolean IMMERSIVE_AIRCRAFT = isLoaded("immersive_aircraft");
    static final boolean IMMERSIVE_PAINTINGS = isLoaded("immersive_paintings");

    /**
     * A key stays in this set for the whole run, so each warning is logged at most once.
     */
    private static final Set<String> FAILED = Collections.synchronizedSet(new HashSet<>());

    private ReplayCompat() {
    }

    /**
     * True only when the platform reports the mod loaded and CompatTargets supports it. Any
     * Throwable from either check yields false, so a broken lookup turns the integration off
     * instead of failing the static initializer of this class.
     */
    private static boolean isLoaded(String modId) {
        try {
            if (!Platform.get().isModLoaded(modId)) {
                return false;
            }
            if (!CompatTargets.isSupported(modId)) {
                JustReplay.LOGGER.info(
                        "{} is installed but its integration is not supported on this target", modId);
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only the first call for a key logs. Later calls with the same key stay silent, even with a
     * different message. A null throwable logs an empty detail.
     */
    static void warnOnce(String key, String message, Throwable t) {
        if (FAILED.add(key)) {
            JustReplay.LOGGER.warn("{}: {}", message, t == null ? "" : t.toString());
        }
    }

    /**
     * Null unless a session exists and is running.
     */
    static Playback playback() {
        ReplaySession session = ReplaySession.current();
        return session != null && ReplaySession.isRunning() ? session.playback() : null;
    }

    // ----------------------------------------------------------------------- ticks & animations

    public static int animationSteps() {
        // Steps per tick are -1 without a replay and 0 when the replay or the game is paused.
        // Otherwise they are the playback speed rounded, never below 1: speed 0.5 gives 1, 2.4
        // gives 2 and 2.5 gives 3.
        Playback playback = playback();
        if (playback == null) {
            return -1;
        }
        if (playback.isPaused() || Minecraft.getInstance().isPaused()) {
            return 0;
        }
        return Math.max(1, Math.round(Math.max(1.0F, playback.speed())));
    }

    /** Whether a replay is running and its playback is paused. */
    public static boolean isReplayPaused() {
        Playback playback = playback();
        return playback != null && playback.isPaused();
    }

    public static int animationTicks() {
        Playback playback = playback();
        // The cursor wraps at 1728000, so the returned tick count stays below it; -1 means no
        // replay.
        return playback == null ? -1 : playback.cursor() % 1728000;
    }

    /**
     * The replay's frame clock in ticks, partial tick included, or -1 when no replay
     * is running.
     */
    public static double frameClockTicks() {
        ReplaySession session = ReplaySession.current();
        if (session == null || !ReplaySession.isRunning()) {
            return -1.0D;
        }
        return CameraController.frameTime(
                session, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /**
     * This clock state is shared by every caller. monotonicFrame is -1 while no reference frame is
     * held, and the next call then re-anchors.
     */
    private static double monotonicFrame = -1.0D;
    private static double monotonicValue;
    private static double lastGeckoEntityFrameTime = -1.0D;

    /**
     * The animation clock, monotonic across seeks, or -1 when no replay is running.
     *
     * <p>It advances with the frame clock. A small step back of the frame clock holds it
     * still; a larger one is taken as a seek and the clock resumes from the new position
     * without going back.
     */
    public static double monotonicAnimTicks() {
        double now = frameClockTicks();
        if (now < 0.0D) {
            monotonicFrame = -1.0D;
            return -1.0D;
        }
        if (monotonicFrame < 0.0D) {
            // When re-anchoring, the clock starts from the system time in ticks (20 per second)
            // unless it is already ahead. This keeps the value from going down across sessions.
            monotonicValue = Math.max(monotonicValue, Blaze3D.getTime() * 20.0D);
            monotonicFrame = now;
        } else if (now > monotonicFrame) {
            // The clock moves forward by the frame clock's own step: frame 100.25 to 101.5 adds
            // 1.25.
            monotonicValue += now - monotonicFrame;
            monotonicFrame = now;
        } else if (monotonicFrame - now > Math.max(2, playback().lastStep() + 1)) {
            monotonicFrame = now;
        }
        // else: paused (same frame) or a tiny backward step (a repeated tick), hold still
        return monotonicValue;
    }

    /**
     * The entity frame time given to geckolib: the monotonic animation clock during a
     * replay, the original value otherwise.
     *
     * <p>This is the same value exposed by {@link #monotonicAnimTicks()}.
     */
    public static double geckoEntityFrameTime(double original) {
        double ticks = monotonicAnimTicks();
        if (ticks < 0.0D) {
            return original;
        }
        // This value is kept after the replay ends; onReplayEnd does not reset it.
        lastGeckoEntityFrameTime = ticks;
        return ticks;
    }

    /** The entity frame time last fed to geckolib during a replay, or -1 if none yet. */
    public static double lastGeckoEntityFrameTime() {
        return lastGeckoEntityFrameTime;
    }

    // ------------------------------------------------------------------------- replay lifecycle

    /** Prepares the integrations for a replay; a failure is only logged. */
    public static void prepareReplay(ReplayMeta meta) {
        if (DISTANT_HORIZONS) {
            try {
                // A failure is logged once per run under its key, then stays silent.
                DistantHorizonsCompat.prepare(meta);
            } catch (Throwable t) {
                warnOnce("dh.prepare", "Cannot prepare the Distant Horizons LODs for the replay", t);
            }
        }
    }

    /** Runs after the replay world has been closed; a failure is only logged. */
    public static void onReplayWorldClosed() {
        if (DISTANT_HORIZONS) {
            try {
                DistantHorizonsCompat.onReplayWorldClosed();
            } catch (Throwable t) {
                warnOnce("dh.closed", "Cannot clean up the Distant Horizons replay data", t);
            }
        }
    }

    public static void onReplayStart(Minecraft mc) {
        // Unlike prepareReplay, nothing here catches. An integration that throws stops the hooks
        // after it, and the exception reaches the caller.
        if (DISTANT_HORIZONS) {
            DistantHorizonsCompat.onReplayStart();
        }
        if (BETTER_COMBAT) {
            BetterCombatCompat.onReplayStart();
        }
        if (ENTITY_CULLING) {
            EntityCullingCompat.onReplayStart();
        }
    }

    /**
     * Runs every client tick. While no replay is running, Distant Horizons gets the chance
     * to recover from a replay that was interrupted, which {@link #tick} cannot do since it
     * only runs inside a replay.
     */
    public static void clientTick(Minecraft mc) {
        // Runs on every client tick while no replay runs, not just once after a replay ends.
        if (DISTANT_HORIZONS && !ReplaySession.isRunning()) {
            DistantHorizonsCompat.recoverAfterInterruptedReplay();
        }
    }

    public static void tick(Minecraft mc, ReplaySession session) {
        if (DISTANT_HORIZONS) {
            DistantHorizonsCompat.tick();
        }
        if (ENTITY_CULLING) {
            EntityCullingCompat.tick();
        }
    }

    public static void onReplayEnd() {
        monotonicFrame = -1.0D; // a later session is a fresh clock, not a seek
        if (ENTITY_CULLING) {
            EntityCullingCompat.onReplayEnd();
        }
        if (DISTANT_HORIZONS) {
            DistantHorizonsCompat.onReplayEnd();
        }
        if (ARMOURERS_WORKSHOP) {
            ArmourersWorkshopCompat.onReplayEnd();
        }
    }

    // ------------------------------------------------------------------------------- the world

    public static void onWorldRebuild() {
    }

    // --------------------------------------------------------------------------------- capture

    /** Lets the integrations observe a recorded packet as it is played back; never consumes it. */
    public static boolean consumeRecorded(Packet<?> packet, int tick) {
        if (BETTER_COMBAT) {
            // The method always returns false, so the caller keeps the packet whatever the
            // integration does with it.
            BetterCombatCompat.onRecorded(packet);
        }
        return false;
    }

    /**
     * Runs while playing a replay: the integrations may replace a packet or drop it
     * by returning null.
     */
    public static Packet<?> filterPlayback(Packet<?> packet) {
        // Each filter sees the previous one's result. Once one returns null, the later ones are
        // skipped and null is returned. Jade runs before Immersive Paintings.
        if (JADE && packet != null) {
            packet = JadeCompat.filterPlayback(packet);
        }
        if (IMMERSIVE_PAINTINGS && packet != null) {
            packet = ImmersivePaintingsCompat.filterPlayback(packet);
        }
        return packet;
    }

    public static boolean isDetachedChunk(int x, int z) {
        return false;
    }

    /** Whether an integration blocks this serverbound packet. */
    public static boolean blockServerbound(Packet<?> packet) {
        // The check short-circuits: once an integration blocks the packet, the ones after it never
        // see it.
        return (BETTER_COMBAT && BetterCombatCompat.blockServerbound(packet))
                || (JADE && JadeCompat.blockServerbound(packet))
                || (IMMERSIVE_AIRCRAFT && ImmersiveAircraftCompat.blockServerbound(packet))
                || (IMMERSIVE_PAINTINGS && ImmersivePaintingsCompat.blockServerbound(packet));
    }

    /** Lets the integrations describe the level in the replay metadata. */
    public static void describeLevel(ReplayMeta meta, Level level, boolean force) {
        if (DISTANT_HORIZONS) {
            DistantHorizonsCompat.describe(meta, level, force);
        }
    }

    /**
     * Sees a serverbound packet of the live game. A throwing integration is only logged,
     * once.
     */
    public static void onLiveServerbound(Packet<?> packet) {
        if (BETTER_COMBAT) {
            try {
                BetterCombatCompat.onLiveServerbound(packet);
            } catch (Throwable t) {
                warnOnce("bettercombat.serverbound", "Cannot record a Better Combat attack", t);
            }
        }
    }

    public static Packet<?> rewriteRecorded(Packet<?> packet, UUID localUuid, UUID actorUuid) {
        return packet;
    }

    /** Whether this packet must never enter a recording. */
    public static boolean skipRecording(Packet<?> packet) {
        return false;
    }

    // ------------------------------------------------------------------------------- snapshots

    /** Writes the player's integration state. */
    public static void writePlayerState(Player player, UUID target, Consumer<Packet<?>> out) {
        // Emotecraft writes first, then Armourer's Workshop, then Curios, all to the same consumer
        // in that order.
        EmotecraftCompat.writeCurrent(player, target, out);
        if (ARMOURERS_WORKSHOP) {
            ArmourersWorkshopCompat.writeCurrent(player, out);
        }
        if (CURIOS) {
            CuriosCompat.writeCurrent(player, out);
        }
    }

    public static void writeEntityState(Iterable<Entity> entities, Consumer<Packet<?>> out) {
    }

    /** Writes the Armourer's Workshop and Curios state of a player. */
    public static void writeActorForm(Player player, UUID target, Consumer<Packet<?>> out) {
        // Same as writePlayerState without the Emotecraft state; the target UUID is not used here.
        if (ARMOURERS_WORKSHOP) {
            ArmourersWorkshopCompat.writeCurrent(player, out);
        }
        if (CURIOS) {
            CuriosCompat.writeCurrent(player, out);
        }
    }

    /** Writes the integration state of one entity. */
    public static void writeEntityState(Entity entity, Consumer<Packet<?>> out) {
        if (ARMOURERS_WORKSHOP) {
            ArmourersWorkshopCompat.writeCurrent(entity, out);
        }
        if (CURIOS) {
            CuriosCompat.writeCurrent(entity, out);
        }
        if (IMMERSIVE_AIRCRAFT) {
            ImmersiveAircraftCompat.writeCurrent(entity, out);
        }
    }

    public static void writeEntityStates(ClientLevel level, Consumer<Packet<?>> out) {
    }

    // --------------------------------------------------------------------------------- record

    public static void onLivePacket(Packet<?> packet, boolean newConnection) {
    }

    public static void writeSnapshot(Consumer<Packet<?>> out) {
        if (ARMOURERS_WORKSHOP) {
            // Each integration has its own try, so a failing Armourer's Workshop snapshot still
            // lets the Immersive Paintings images be written.
            try {
                ArmourersWorkshopCompat.writeSnapshot(out);
            } catch (Throwable t) {
                warnOnce("aw.snapshot", "Cannot write the Armourer's Workshop skins into the snapshot", t);
            }
        }
        if (IMMERSIVE_PAINTINGS) {
            try {
                ImmersivePaintingsCompat.writeSnapshot(out);
            } catch (Throwable t) {
                warnOnce("paintings.snapshot", "Cannot write the Immersive Paintings images into the snapshot", t);
            }
        }
    }

    /** Returns the encoded bytes of a packet unchanged. */
    public static byte[] patchEncoded(Packet<?> packet, byte[] bytes) {
        return bytes;
    }

    public static Packet<?> recordTick(int captureTick) {
        return null;
    }

    // ------------------------------------------------------------------------------- rendering

    public static final class Events {
        private Events() {
        }

        public static void onRenderFrameFirst(float partialTick) {
        }

        public static void onRenderFrame(float partialTick) {
        }
    }

    // ----------------------------------------------------------------------------------- export

    public static void onExportStart() {
    }

    public static void onExportEnd() {
    }

    public static void onExportFrame(ExportAudio audio, int frame, int fps, double camX, double camY,
            double camZ, float yaw, float partialTick) {
    }

    /** Lets the integrations adjust a packet applied {@code late} ticks late. */
    public static Packet<?> adjustSkipped(Packet<?> packet, int late) {
        // Nothing changes unless late is positive. A null left by Emotecraft is passed through
        // without calling Better Combat.
        if (EMOTECRAFT && late > 0) {
            packet = EmotecraftCompat.adjustSkipped(packet, late);
        }
        if (BETTER_COMBAT && late > 0 && packet != null) {
            packet = BetterCombatCompat.adjustSkipped(packet, late);
        }
        return packet;
    }
}
