/*
 * Connects the replay recorder and player to Sable sub-levels, whose API is resolved reflectively
 * once into a shared static Reflect cache. During recording, pose packets seen on the local send
 * path or over UDP are recognized by payload id and handed to the recorder's side channel.
 * Snapshot writing then describes every live sub-level in a fixed order: start tracking, plot
 * chunks, finalize, then pose packets by tick, stop packets and a closing info packet. During
 * playback, live-only packets and start-tracking events for sub-levels that are already tracked
 * are dropped, and info pacing is rescaled to the playback speed. Any reflective failure is
 * reported once through ReplayCompat.warnOnce, and the hook then falls back to doing nothing or to
 * passing the packet through.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3568;
import net.minecraft.class_638;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector2i;
import org.joml.Vector3f;

/**
 * Sable sub-levels: their pose packets are recorded from the local send
 * and UDP receive paths, the sub-levels with their plot chunks and poses
 * are written into snapshots, and live-only packets are dropped or
 * adjusted at playback.
 *
 * Every Sable class is resolved by name; its absence turns each hook into
 * a no-op, and a changed API disables support with one warning.
 */
public final class SableCompat {

    /**
     * Namespace of every Sable payload id. filterPlayback also compares it against a payload's
     * namespace, so non-Sable payloads leave before any reflection.
     */
    private static final String NS = "sable";

    /**
     * Pose payload ids. Only these two are recorded from the network paths, and the info id is the
     * one rescaled at playback.
     */
    private static final class_2960 SNAPSHOT =
        SableCompat.id("snapshot_packet");
    private static final class_2960 SNAPSHOT_INFO =
        SableCompat.id("snapshot_info_packet");
    /**
     * Compared at playback to detect start-tracking events for sub-levels that are already
     * present.
     */
    private static final class_2960 START_TRACKING =
        SableCompat.id("start_tracking_sub_level");

    /** Sable packets that only make sense for the live server they are sent by. */
    private static final Set<class_2960> LIVE_ONLY = Set.of(
        SableCompat.id("udp_activation"),
        SableCompat.id("freeze_player"),
        SableCompat.id("enter_gizmo_mode"));

    /** Pose pacing written into snapshot info packets: one tick, 50 ms. */
    private static final int TICK_MS = 50;

    private static class_2960 id(String path) {
        // Builds a namespaced identifier from NS and the given path.
        return class_2960.method_60655(NS, path);
    }

    /**
     * Reflective handles on Sable's container, interpolation state, sub-level, plot, snapshot
     * interpolator and packet classes. The fields wrapped in accessible() are declared fields read
     * directly.
     */
    record Reflect(Method getContainer, Method inBounds, Method getSubLevel,
                   Method getAllSubLevels, Method getOrigin,
                   Method getInterpolation, Field mostRecentTick, Method isStopped,
                   Method isRemoved, Method getPlot, Field plotPos,
                   Method getLoadedChunks, Method holderChunk,
                   Method getLightEngine, Method getBoundingBox, Method getUniqueId,
                   Method getName, Method lastPose, Method logicalPose, Method getInterpolator,
                   Field buffer, Field interpolatorStopped,
                   Method snapshotTick, Method snapshotPose, Constructor<?> pose,
                   Constructor<?> startTracking, Method startPlot,
                   Constructor<?> finalizeSubLevel, Constructor<?> stopMoving,
                   Constructor<?> snapshot, Constructor<?> entry,
                   Constructor<?> info, Field infoMs, Field infoTick, Field infoStopped) {
    }

    private static Reflect reflect;
    private static boolean reflectFailed;

    /**
     * Synchronized, so concurrent first callers share a single resolution. Without Sable,
     * reflectFailed is set at once and every later call returns null without retrying. After a
     * failed lookup, reflect stays null as well.
     */
    static synchronized Reflect reflect() {
        if (reflect == null && !reflectFailed) {
            if (!ReplayCompat.SABLE) {
                reflectFailed = true;
                return null;
            }
            try {
                ClassLoader loader = SableCompat.class.getClassLoader();
                Class<?> container = Class.forName(
                    "dev.ryanhcode.sable.api.sublevel.SubLevelContainer", false, loader);
                Class<?> clientContainer = Class.forName(
                    "dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer", false, loader);
                Class<?> state = Class.forName(
                    "dev.ryanhcode.sable.network.client.ClientSableInterpolationState", false, loader);
                Class<?> subLevel = Class.forName(
                    "dev.ryanhcode.sable.sublevel.SubLevel", false, loader);
                Class<?> clientSubLevel = Class.forName(
                    "dev.ryanhcode.sable.sublevel.ClientSubLevel", false, loader);
                Class<?> plot = Class.forName(
                    "dev.ryanhcode.sable.sublevel.plot.LevelPlot", false, loader);
                Class<?> holder = Class.forName(
                    "dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder", false, loader);
                Class<?> interpolator = Class.forName(
                    "dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator", false, loader);
                Class<?> snapshotRecord = Class.forName(
                    "dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator$Snapshot", false, loader);
                Class<?> pose = Class.forName(
                    "dev.ryanhcode.sable.companion.math.Pose3d", false, loader);
                Class<?> poseView = Class.forName(
                    "dev.ryanhcode.sable.companion.math.Pose3dc", false, loader);
                Class<?> bounds = Class.forName(
                    "dev.ryanhcode.sable.companion.math.BoundingBox3ic", false, loader);
                Class<?> start = Class.forName(
                    "dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket", false, loader);
                Class<?> finalize = Class.forName(
                    "dev.ryanhcode.sable.network.packets.tcp.ClientboundFinalizeSubLevelPacket", false, loader);
                Class<?> stop = Class.forName(
                    "dev.ryanhcode.sable.network.packets.tcp.ClientboundStopMovingSubLevelPacket", false, loader);
                Class<?> snapshot = Class.forName(
                    "dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket", false, loader);
                Class<?> entry = Class.forName(
                    "dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket$Entry", false, loader);
                Class<?> info = Class.forName(
                    "dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket", false, loader);
                // Vector3fc is looked up through the same class loader, because the Entry
                // constructor signature takes it.
                Class<?> vector = Class.forName("org.joml.Vector3fc", false, loader);
                reflect = new Reflect(
                    container.getMethod("getContainer", class_1937.class),
                    container.getMethod("inBounds", int.class, int.class),
                    container.getMethod("getSubLevel", int.class, int.class),
                    container.getMethod("getAllSubLevels"),
                    container.getMethod("getOrigin"),
                    clientContainer.getMethod("getInterpolation"),
                    SableCompat.accessible(state.getDeclaredField("mostRecentTick")),
                    state.getMethod("isStopped"),
                    subLevel.getMethod("isRemoved"),
                    subLevel.getMethod("getPlot"),
                    plot.getField("plotPos"),
                    plot.getMethod("getLoadedChunks"),
                    holder.getMethod("getChunk"),
                    plot.getMethod("getLightEngine"),
                    plot.getMethod("getBoundingBox"),
                    subLevel.getMethod("getUniqueId"),
                    subLevel.getMethod("getName"),
                    subLevel.getMethod("lastPose"),
                    subLevel.getMethod("logicalPose"),
                    clientSubLevel.getMethod("getInterpolator"),
                    interpolator.getField("buffer"),
                    SableCompat.accessible(interpolator.getDeclaredField("stopped")),
                    snapshotRecord.getMethod("gameTick"),
                    snapshotRecord.getMethod("pose"),
                    pose.getConstructor(poseView),
                    start.getConstructor(long.class, UUID.class, poseView,
                        pose, bounds, String.class, int.class),
                    start.getMethod("plotCoordinate"),
                    finalize.getConstructor(long.class),
                    stop.getConstructor(long.class),
                    snapshot.getConstructor(int.class, List.class),
                    entry.getConstructor(long.class, pose, vector, vector),
                    info.getConstructor(int.class, int.class, boolean.class),
                    SableCompat.accessible(info.getDeclaredField("msSinceLast")),
                    SableCompat.accessible(info.getDeclaredField("gameTick")),
                    SableCompat.accessible(info.getDeclaredField("stopped")));
                JustReplay.LOGGER.info(
                    "Sable detected: sub-level poses are recorded from every network path and sub-levels are written into snapshots{}",
                    ReplayCompat.AERONAUTICS ? " (Create Aeronautics present)" : "");
            } catch (Throwable e) {
                reflectFailed = true;
                ReplayCompat.warnOnce("sable.reflect",
                    "Sable support disabled, its classes changed", e);
            }
        }
        return reflect;
    }

    private static Field accessible(Field field) {
        // setAccessible lets the declared fields read below be accessed. The same field is
        // returned so calls can be nested inline.
        field.setAccessible(true);
        return field;
    }

    // ---------- dual-channel recording ----------

    /**
     * Routes a locally-sent packet: unless the server is the replay host or
     * a replay is playing, a Sable pose packet is recorded here and false is
     * returned; otherwise returns true.
     */
    public static boolean onLocalSend(MinecraftServer server, Object packet) {
        // Nothing is recorded from this path while this server is the replay host or a replay
        // session is running.
        if (ReplaySession.isHostServer(server) || ReplaySession.current() != null) {
            return true;
        }
        recordPose(packet);
        return false;
    }

    /**
     * Resolved from the class of the first object received and reused for later ones. It is
     * volatile so a handle cached by one thread is visible to others.
     */
    private static volatile Method addressedPacket;

    public static void onUdpReceived(Object addressed) {
        // UDP traffic is ignored while a replay plays, just as on the local send path.
        if (addressed == null || ReplaySession.current() != null) {
            return;
        }
        try {
            Method m = addressedPacket;
            if (m == null) {
                // The packet() accessor unwraps the addressed container, and its result goes
                // through the same id filter as locally sent packets.
                m = addressed.getClass().getMethod("packet");
                addressedPacket = m;
            }
            recordPose(m.invoke(addressed));
        } catch (Throwable e) {
            ReplayCompat.warnOnce("sable.udp",
                "Cannot record a Sable sub-level pose received over UDP", e);
        }
    }

    /**
     * Recognized by payload id: only sable:snapshot_packet and
     * sable:snapshot_info_packet payloads are recorded.
     */
    private static void recordPose(Object packet) {
        // Objects that are not custom payloads are ignored.
        if (!(packet instanceof class_8710 p)) {
            return;
        }
        class_2960 id = p.method_56479().comp_2242();
        if (SNAPSHOT.equals(id) || SNAPSHOT_INFO.equals(id)) {
            // Wrapped in a class_2658 so the recorder stores it like any other clientboard custom
            // payload.
            Recorder.recordSideChannel((class_2596<?>) new class_2658(p));
        }
    }

    // ---------- recording ----------

    /**
     * Writes the sub-levels of the current level as Sable describes them:
     * per sub-level a start-tracking packet, its plot chunks and a finalize
     * packet. The oldest buffered snapshot is the starting pose, later
     * buffered snapshots follow as pose packets grouped by tick, stopped
     * interpolators get a stop packet, and an info packet with the
     * interpolation state's tick closes the batch.
     */
    static void writeSnapshot(Consumer<class_2596<?>> out) throws ReflectiveOperationException {
        Reflect r = reflect();
        class_638 level = class_310.method_1551().field_1687;
        // With Sable unavailable or no client level, nothing is written.
        if (r == null || level == null) return;
        Object container = r.getContainer.invoke(null, level);
        if (container == null) return;
        Object state = r.getInterpolation.invoke(container);
        // A negative tick clamps to 0; otherwise the tick is truncated, e.g. 12.7 gives clock 12.
        // This clock seeds sub-levels with no history and goes into the closing info packet.
        double mostRecent = (double) r.mostRecentTick.getDouble(state);
        int clock = mostRecent < 0 ? 0 : (int) mostRecent;
        boolean stopped = (boolean) r.isStopped.invoke(state);
        // The plot position is made relative to the container origin before it is packed into the
        // sub-level key. For example, plot (130, 70) with origin (128, 64) is keyed as (2, 6).
        Vector2i origin = (Vector2i) r.getOrigin.invoke(container);
        // A TreeMap keyed by game tick emits the pose batches in ascending tick order after every
        // sub-level has been started.
        TreeMap<Integer, List<Object>> poses = new TreeMap<>();
        List<Long> halted = new ArrayList<>();
        int written = 0;
        // Iterates a copy, so changes to Sable's list during the walk do not disturb the loop.
        for (Object subLevel : List.copyOf((List<?>) r.getAllSubLevels.invoke(container))) {
            if ((boolean) r.isRemoved.invoke(subLevel)) continue;
            try {
                Object plot = r.getPlot.invoke(subLevel);
                class_1923 plotPos = (class_1923) r.plotPos.get(plot);
                long key = class_1923.method_8331(plotPos.field_9181 - origin.x, plotPos.field_9180 - origin.y);
                Object interpolator = r.getInterpolator.invoke(subLevel);
                List<Object[]> history = new ArrayList<>();
                List<?> buffer = (List<?>) r.buffer.get(interpolator);
                // The interpolator buffer is read while holding its lock, producing a consistent
                // copy of (tick, pose) pairs.
                synchronized (buffer) {
                    for (Object snapshot : buffer) {
                        history.add(new Object[]{r.snapshotTick.invoke(snapshot), r.snapshotPose.invoke(snapshot)});
                    }
                }
                int startTick;
                Object last;
                Object current;
                // With no buffered history, the sub-level starts at the clock tick, using its last
                // and logical poses. Otherwise both poses come from the oldest snapshot, and its
                // tick is the start tick.
                if (history.isEmpty()) {
                    startTick = clock;
                    last = r.pose.newInstance(r.lastPose.invoke(subLevel));
                    current = r.pose.newInstance(r.logicalPose.invoke(subLevel));
                } else {
                    startTick = (int) history.get(0)[0];
                    last = r.pose.newInstance(history.get(0)[1]);
                    current = r.pose.newInstance(history.get(0)[1]);
                }
                out.accept(new class_2658((class_8710) r.startTracking.newInstance(key,
                    r.getUniqueId.invoke(subLevel), last, current,
                    r.getBoundingBox.invoke(plot), r.getName.invoke(subLevel), startTick)));
                class_3568 light = (class_3568) r.getLightEngine.invoke(plot);
                // Each loaded plot chunk is sent between start-tracking and finalize, and empty
                // holders are skipped.
                for (Object holder : List.copyOf((Collection<?>) r.getLoadedChunks.invoke(plot))) {
                    class_2818 chunk = (class_2818) r.holderChunk.invoke(holder);
                    if (chunk != null) {
                        out.accept(SableCompat.chunkPacket(chunk, light, level));
                    }
                }
                out.accept(new class_2658((class_8710) r.finalizeSubLevel.newInstance(key)));
                // Starts at 1 because the oldest snapshot already served as the start pose. For
                // example, A with ticks 10, 11, 12 and B with tick 11 give starts at 10 and 11 and
                // batches {11: [A], 12: [A]}.
                for (int i = 1; i < history.size(); i++) {
                    // Each entry carries the copied pose plus two zero Vector3f values.
                    Object entry = r.entry.newInstance(key, r.pose.newInstance(history.get(i)[1]),
                        new Vector3f(), new Vector3f());
                    poses.computeIfAbsent((Integer) history.get(i)[0], k -> new ArrayList<>()).add(entry);
                }
                if ((boolean) r.interpolatorStopped.get(interpolator)) {
                    halted.add(key);
                }
                written++;
            } catch (Throwable e) {
                // A failure is confined to this sub-level: it does not count toward written, and
                // the loop moves on to the next sub-level.
                ReplayCompat.warnOnce("sable.snapshot.sublevel",
                    "Skipping a Sable sub-level in the snapshot", e);
            }
        }
        // If no sub-level was written, no pose, stop or info packets follow.
        if (written == 0) return;
        for (Map.Entry<Integer, List<Object>> e : poses.entrySet()) {
            out.accept(new class_2658((class_8710) r.snapshot.newInstance(e.getKey(), e.getValue())));
        }
        for (long key : halted) {
            out.accept(new class_2658((class_8710) r.stopMoving.newInstance(key)));
        }
        // The info packet comes last, carrying the fixed 50 ms pacing, the clamped clock and the
        // interpolation state's stopped flag.
        out.accept(new class_2658((class_8710) r.info.newInstance(TICK_MS, clock, stopped)));
    }

    /** The loaded plot chunks of every sub-level that is not removed. */
    static List<class_2818> plotChunks() throws ReflectiveOperationException {
        // Returns an empty list when Sable or the level is unavailable. Reflective exceptions
        // raised while walking the sub-levels propagate to the caller.
        List<class_2818> chunks = new ArrayList<>();
        Reflect r = reflect();
        class_638 level = class_310.method_1551().field_1687;
        Object container = r == null || level == null ? null : r.getContainer.invoke(null, level);
        if (container == null) return chunks;
        for (Object subLevel : List.copyOf((List<?>) r.getAllSubLevels.invoke(container))) {
            if ((boolean) r.isRemoved.invoke(subLevel)) continue;
            for (Object holder : List.copyOf((Collection<?>)
                    r.getLoadedChunks.invoke(r.getPlot.invoke(subLevel)))) {
                class_2818 chunk = (class_2818) r.holderChunk.invoke(holder);
                if (chunk != null) {
                    chunks.add(chunk);
                }
            }
        }
        return chunks;
    }

    /**
     * A chunk packet lit by the plot's own light engine, falling back to the
     * level's light engine when that fails.
     */
    private static class_2672 chunkPacket(class_2818 chunk, class_3568 plotLight, class_638 level) {
        try {
            // If building the packet with the plot's light engine throws, it is rebuilt with the
            // client level's light engine after a single warning.
            return new class_2672(chunk, plotLight, null, null);
        } catch (Throwable e) {
            ReplayCompat.warnOnce("sable.snapshot.light",
                "Sable plot light unreadable, using the level light for sub-level chunks", e);
            return new class_2672(chunk, level.method_22336(), null, null);
        }
    }

    /** Whether the chunk coordinates lie inside Sable's plot area of the current level. */
    public static boolean isPlotChunk(int x, int z) {
        Reflect r = reflect();
        class_638 level = class_310.method_1551().field_1687;
        // Without Sable or a level, or on any reflective failure, no chunk is treated as a plot
        // chunk.
        if (r == null || level == null) return false;
        try {
            Object container = r.getContainer.invoke(null, level);
            return container != null && (boolean) r.inBounds.invoke(container, x, z);
        } catch (Throwable e) {
            ReplayCompat.warnOnce("sable.plot",
                "Cannot tell Sable plot chunks apart", e);
            return false;
        }
    }

    // ---------- playback ----------

    /**
     * Drops the recorded live-only packets and start-tracking events for
     * sub-levels already tracked, and rescales the recorded info pacing to
     * the playback speed. Anything else is returned unchanged.
     */
    static class_2596<?> filterPlayback(class_2596<?> packet, Playback playback) {
        // A null return tells the caller to drop the packet. Non-custom and non-Sable packets pass
        // through before any reflection.
        if (!(packet instanceof class_2658 r)) return packet;
        class_2960 id = r.comp_1646().method_56479().comp_2242();
        if (!NS.equals(id.method_12836())) return packet;
        // Live-only packets are dropped even if reflection failed, since that check needs only the
        // id.
        if (LIVE_ONLY.contains(id)) return null;
        Reflect refl = reflect();
        if (refl == null) return packet;
        try {
            if (START_TRACKING.equals(id)) {
                // Skip the event when the sub-level at this plot is already tracked.
                long key = (long) refl.startPlot.invoke(r.comp_1646());
                class_638 level = class_310.method_1551().field_1687;
                Object container = level == null ? null : refl.getContainer.invoke(null, level);
                // The packed plot key is unpacked into its two coordinates for the container
                // lookup. An existing sub-level there means the event is dropped.
                if (container != null && refl.getSubLevel.invoke(container,
                        class_1923.method_8325(key), class_1923.method_8332(key)) != null) {
                    return null;
                }
                return packet;
            }
            // Only info packets are rescaled, and only when a playback is given.
            if (!SNAPSHOT_INFO.equals(id) || playback == null) return packet;
            float speed = playback.speed();
            // !(speed > 0) also rejects zero, negative and NaN speeds. Those speeds, and normal
            // speed, keep the recorded pacing.
            if (!(speed > 0) || speed == 1.0F) return packet;
            Object info = r.comp_1646();
            // The milliseconds are divided by the speed, rounded, and floored at 1. For example,
            // 50 ms at speed 2 gives 25, at 0.5 gives 100, and at 200 rounds to 0 and becomes 1.
            int ms = Math.max(1, Math.round(refl.infoMs.getInt(info) / speed));
            // A new info packet carries the rescaled milliseconds with the recorded tick and
            // stopped flag, so the recorded packet is left as it was.
            return new class_2658((class_8710) refl.info.newInstance(
                ms, refl.infoTick.getInt(info), refl.infoStopped.getBoolean(info)));
        } catch (Throwable e) {
            ReplayCompat.warnOnce("sable.playback",
                "Cannot adjust a recorded Sable packet", e);
            return packet;
        }
    }
}
