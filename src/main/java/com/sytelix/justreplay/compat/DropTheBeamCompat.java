package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.audio.AudioPlayer;
import com.sytelix.justreplay.export.ExportAudio;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.format.PacketStream;
import com.sytelix.justreplay.format.RecordedPacket;
import com.sytelix.justreplay.record.PacketCodec;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4208;
import net.minecraft.class_8710;

/**
 * Keeps Drop the Beam's turntable music, shows and screens on the replay timeline instead
 * of the wall clock.
 *
 * <p>Drop the Beam's clock pongs, plus a clock sample taken every 40 ticks while recording, are
 * recorded like any other traffic. In replay they map each capture tick to the server's clock, read
 * ahead from the recording where possible and otherwise built while playing, and Drop the Beam reads
 * its server time from that mapping.
 *
 * <p>In game Drop the Beam's own audio is muted while the replay is paused, off normal speed or
 * silenced; during an export its voices are rendered here at the export's sample positions, panned
 * and attenuated per voice, and mixed into the exported audio.
 */
public final class DropTheBeamCompat {
    private static final String NAMESPACE = "dropthebeam";
    private static final String PONG_CLASS = "thefricadelle.dropthebeam.network.MusicPayloads$Pong";
    private static final String AUDIO_OUTPUT = "thefricadelle.dropthebeam.client.audio.AudioOutput";
    private static final String CLOCK_CLASS = "thefricadelle.dropthebeam.client.audio.ServerClock";
    private static final class_2960 CLOCK_PONG = class_2960.method_60655(NAMESPACE, "clock_pong");
    private static final String MUSIC_STATE = NAMESPACE + ":music_state";
    private static final String MUSIC_LIBRARY = NAMESPACE + ":library";
    private static final byte[] NAMESPACE_BYTES = (NAMESPACE + ":").getBytes(StandardCharsets.UTF_8);

    /** Added to a looping song's length to get the period between its repeats. */
    private static final long SONG_TAIL_NANOS = 1_500_000_000L;

    /** Client nanoseconds marking a recorded clock sample rather than a live pong. */
    public static final long SAMPLE_MARK = 0x8000_0000_0000_4A52L;
    /** Ticks between recorded clock samples. */
    private static final int SAMPLE_TICKS = 40;

    /** Export audio sample rate. */
    private static final int RATE = 48_000;
    private static final int BLOCK = 480; // 10 ms

    /** A re-anchor this much off the clock projection means a seek or pause, jump rather than slew. */
    private static final long JUMP_NANOS = 30_000_000L;
    /** Largest per-frame slew applied toward the projection. */
    private static final long SLEW_NANOS = 500_000L;
    private static final long EXPORT_CLOCK_LEAD = 3600L * 1_000_000_000L;
    /** Payload kinds whose latest packets are kept for the snapshot written when a recording starts. */
    private static final java.util.List<String> CACHED = java.util.List.of("features", "library",
            "image_library", "video_library", "song_offer", "song_analysis", "show_data",
            "music_mix", "music_layers", "music_state");
    /** Bound per kind on what a degenerate (or hostile) server can force us to keep. */
    private static final int MAX_CACHED = 4096;

    private DropTheBeamCompat() {
    }

    /** Reflection handles into Drop the Beam; resolved once, fails soft on a version mismatch. */
    private record Reflect(
            Constructor<?> pong,
            Method pongClient,
            Method pongServer,
            Method serverNanos,
            Method calibrated,
            Field voices,
            Field renderer,
            Field x, Field y, Field z, Field range, Field gain,
            Field closed,
            Method render) {
    }

    private static Reflect reflect;
    private static boolean reflectFailed;

    /**
     * Resolves once: after a success or a failure, later calls return the cached result.
     */
    private static synchronized Reflect reflect() {
        if (reflect != null || reflectFailed) {
            return reflect;
        }
        if (!ReplayCompat.DROP_THE_BEAM) {
            reflectFailed = true;
            return null;
        }
        try {
            var loader = DropTheBeamCompat.class.getClassLoader();
            // Loaded without initialization, so looking the classes up runs none of their static
            // code.
            Class<?> pong = Class.forName(PONG_CLASS, false, loader);
            Class<?> clock = Class.forName(CLOCK_CLASS, false, loader);
            Class<?> output = Class.forName(AUDIO_OUTPUT, false, loader);
            Class<?> voice = Class.forName(AUDIO_OUTPUT + "$Voice", false, loader);
            Class<?> renderer = Class.forName(AUDIO_OUTPUT + "$Renderer", false, loader);
            reflect = new Reflect(
                    pong.getConstructor(long.class, long.class),
                    pong.getMethod("clientNanos"),
                    pong.getMethod("serverNanos"),
                    clock.getMethod("serverNanos", long.class),
                    clock.getMethod("calibrated"),
                    open(output, "VOICES"),
                    open(voice, "renderer"),
                    open(voice, "x"),
                    open(voice, "y"),
                    open(voice, "z"),
                    open(voice, "range"),
                    open(voice, "gain"),
                    open(voice, "closed"),
                    renderer.getMethod("render", float[].class, int.class, long.class));
            JustReplay.LOGGER.info(
                    "Drop the Beam detected: its music, shows and screens follow the replay clock");
        } catch (Throwable t) {
            reflectFailed = true;
            ReplayCompat.warnOnce("dropthebeam.reflect",
                    "Drop the Beam support disabled, its classes changed", t);
        }
        return reflect;
    }

    private static Field open(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // ========== recording ==========

    /**
     * The latest recording-relevant Drop the Beam packets seen on this connection, per kind and
     * per turntable/song key within a kind. Cleared by {@link #clearCache}.
     */
    private static final Map<String, Map<List<Object>, class_2596<?>>> CACHE = new LinkedHashMap<>();

    private static boolean isOurs(class_2596<?> packet) {
        return packet instanceof class_2658 custom
                && NAMESPACE.equals(custom.comp_1646().method_56479().comp_2242().method_12836());
    }

    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** Keeps the packet if it is one of the cached Drop the Beam kinds, replacing an older one of the same key. */
    public static void track(class_2596<?> packet) {
        if (!isOurs(packet)) {
            return;
        }
        var payload = ((class_2658) packet).comp_1646();
        String kind = payload.method_56479().comp_2242().method_12832();
        if (!CACHED.contains(kind)) {
            return;
        }
        List<Object> key = keyOf(payload);
        synchronized (CACHE) {
            var byKey = CACHE.computeIfAbsent(kind, k -> new LinkedHashMap<>());
            // Removing before the size check means a key already present is always replaced and
            // moved to the end; only new keys beyond MAX_CACHED are dropped.
            byKey.remove(key);
            if (byKey.size() < MAX_CACHED) {
                byKey.put(key, packet);
            } else {
                ReplayCompat.warnOnce("dropthebeam.cache." + kind,
                        "Too many Drop the Beam " + kind + " packets on this connection;"
                                + " later recordings may miss some", null);
            }
        }
    }

    /**
     * The payload's turntable positions and song ids, so each turntable or song keeps its own latest
     * packet. Empty for non-record payloads, or when they cannot be read.
     */
    private static List<Object> keyOf(class_8710 payload) {
        // An empty key puts every packet of that kind in one slot, so only the latest one is kept.
        if (!payload.getClass().isRecord()) {
            return List.of();
        }
        List<Object> key = new ArrayList<>(2);
        try {
            for (RecordComponent component : payload.getClass().getRecordComponents()) {
                Class<?> type = component.getType();
                // Turntable positions match by class and song ids by simple name; other components
                // stay out of the key.
                if (type == class_4208.class || "SongId".equals(type.getSimpleName())) {
                    key.add(component.getAccessor().invoke(payload));
                }
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dropthebeam.key",
                    "Cannot read a Drop the Beam payload, only its latest one is kept", t);
            return List.of();
        }
        return key;
    }

    /** The cached packets in {@link #CACHED} order, then a fresh clock sample when one is available. */
    public static void writeSnapshot(Consumer<class_2596<?>> out) {
        List<class_2596<?>> packets;
        synchronized (CACHE) {
            packets = new java.util.ArrayList<>();
            for (String kind : CACHED) {
                Map<List<Object>, class_2596<?>> byKey = CACHE.get(kind);
                if (byKey != null) {
                    packets.addAll(byKey.values());
                }
            }
        }
        packets.forEach(out);
        // The clock sample goes after the cached packets, so the snapshot ends with a current
        // clock reading when Drop the Beam is calibrated.
        class_2596<?> sample = clockSample();
        if (sample != null) {
            out.accept(sample);
        }
    }

    /**
     * A fresh clock sample every {@link #SAMPLE_TICKS} capture ticks, or null when none is due or
     * available. Recorded like any other traffic.
     */
    public static class_2596<?> sampleForTick(int captureTick) {
        // Ticks 0, 40, 80 and so on get a sample.
        if (captureTick % SAMPLE_TICKS != 0) {
            return null;
        }
        return clockSample();
    }

    private static class_2596<?> clockSample() {
        Reflect r = reflect();
        if (r == null) {
            return null;
        }
        try {
            // An uncalibrated clock yields no sample rather than a guessed time.
            if (!(boolean) r.calibrated.invoke(null)) {
                return null;
            }
            long server = (long) r.serverNanos.invoke(null, System.nanoTime());
            // The marker in the client field tells a recorded sample apart from a live pong, both
            // in consumeRecorded and in the pre-scan.
            return new class_2658(
                    (class_8710) r.pong.newInstance(SAMPLE_MARK, server));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dropthebeam.sample", "Cannot record the Drop the Beam clock", t);
            return null;
        }
    }

    // ========== clock mapping ==========

    /**
     * Replay capture tick -> server nanoseconds, built from the recorded clock samples, or from the
     * recorded pongs when the recording has no samples.
     */
    private static final class ClockMap {

        private final TreeMap<Integer, Long> samples = new TreeMap<>();

        private final TreeMap<Integer, Long> pongs = new TreeMap<>();

        synchronized void add(int tick, long serverNanos, boolean sample) {
            (sample ? samples : pongs).put(tick, serverNanos);
        }

        synchronized int size() {
            // The size reported is that of whichever map the lookups use.
            return samples.isEmpty() ? pongs.size() : samples.size();
        }

        synchronized void clear() {
            samples.clear();
            pongs.clear();
        }

        /**
         * The server nanoseconds a fractional capture tick maps to: interpolated between the
         * surrounding entries, extrapolated past the ends with a bounded slope. MIN_VALUE on an
         * empty map.
         */
        synchronized long at(double tick) {
            // Samples, when there are any, take precedence over pongs for every lookup.
            TreeMap<Integer, Long> map = samples.isEmpty() ? pongs : samples;
            if (map.isEmpty()) {
                return Long.MIN_VALUE;
            }
            // Entries are integer ticks, so the bracket is the entry at or below floor(tick) and
            // the first one strictly above it. For example, 40 -> 2.0e9 and 80 -> 4.0e9 give tick
            // 50 a fraction of 0.25 and 2.5e9.
            int floor = (int) Math.floor(tick);
            Map.Entry<Integer, Long> below = map.floorEntry(floor);
            Map.Entry<Integer, Long> above = map.higherEntry(floor);
            if (below != null && above != null) {
                double f = (tick - below.getKey()) / (above.getKey() - below.getKey());
                return below.getValue() + Math.round((above.getValue() - below.getValue()) * f);
            }
            // Past either end, the value extends from the nearest entry along the slope to its
            // inner neighbour, or along 50 ms per tick when there is none.
            var edge = below != null ? below : above;
            var next = below != null ? map.lowerEntry(below.getKey()) : map.higherEntry(above.getKey());
            return edge.getValue() + Math.round((tick - edge.getKey()) * slope(edge, next));
        }

        /**
         * The replay tick a server nanoseconds value maps to, the inverse of {@link #at},
         * interpolating between brackets and extrapolating from the ends with the same bounded slope.
         * NaN on an empty map.
         */
        synchronized double tickAt(long serverNanos) {
            TreeMap<Integer, Long> map = samples.isEmpty() ? pongs : samples;
            if (map.isEmpty()) {
                return Double.NaN;
            }
            Map.Entry<Integer, Long> previous = null;
            for (var e : map.entrySet()) {
                if (e.getValue() >= serverNanos) {
                    // Equal server values on both sides would divide by zero, so that case
                    // extrapolates from the entry instead.
                    if (previous != null && !e.getValue().equals(previous.getValue())) {
                        double f = (double) (serverNanos - previous.getValue())
                                / (e.getValue() - previous.getValue());
                        return previous.getKey() + f * (e.getKey() - previous.getKey());
                    }
                    var next = map.higherEntry(e.getKey());
                    // When the value lies before the first entry, it extrapolates backwards along
                    // the slope to the next entry.
                    return e.getKey() + (double) (serverNanos - e.getValue())
                            / slope(e, previous != null ? previous : next);
                }
                previous = e;
            }
            // Every entry lies below the value, so it extrapolates forwards from the last entry.
            return previous.getKey()
                    + (double) (serverNanos - previous.getValue())
                            / slope(previous, map.lowerEntry(previous.getKey()));
        }

        /** Nanoseconds per tick between two entries at least 20 ticks apart, else 50 ms; kept within 10..200 ms. */
        private static double slope(Map.Entry<Integer, Long> a, Map.Entry<Integer, Long> b) {
            // Neighbours under 20 ticks apart give too noisy a rate; 50 ms is one tick at 20 ticks
            // per second.
            if (b == null || Math.abs(a.getKey() - b.getKey()) < 20) {
                return 50_000_000.0;
            }
            double s = (double) (a.getValue() - b.getValue()) / (a.getKey() - b.getKey());
            // A rate outside 10..200 ms per tick, that is 0.2x..5x of 50 ms, is treated as
            // implausible and replaced by 50 ms.
            return s < 10_000_000 || s > 200_000_000 ? 50_000_000.0 : s;
        }
    }
    private static final ClockMap CLOCK = new ClockMap();

    // ========== live anchor ==========

    private record Anchor(long client, long server, double speed) {
        long at(long clientNanos) {
            return server + Math.round((clientNanos - client) * speed);
        }
    }

    private static volatile boolean replaying;
    private static volatile Anchor anchor;
    private static volatile boolean muted;
    /** The pre-scan reading the recording ahead on its own thread to find the clock. */
    private static volatile Thread scan;
    /** The anchor {@link #serverNanos} answers with on {@link #exportThread} while an export block renders. */
    private static volatile Anchor exportOverride;
    /** The thread {@link #exportOverride} applies to. */
    private static volatile Thread exportThread;
    /** The recording folder, waiting for the pre-scan to start. */
    private static volatile Path replayDir;
    /** True once the pre-scan has ended, however it ended. */
    private static volatile boolean scanDone;
    /** True while an export keeps Drop the Beam's own audio feed out. */
    private static volatile boolean exportHold;
    /** True while Drop the Beam's audio feed runs, between {@link #enterFeed} and {@link #exitFeed}. */
    private static volatile boolean inFeed;

    static void onReplayStart(Path dir) {
        if (reflect() == null) {
            return;
        }
        CLOCK.clear();
        clearSongs();
        anchor = null;
        muted = false;
        liveGain = 1f;
        scanDone = false;
        replayDir = dir;
        replaying = true;
    }

    static void onReplayEnd() {
        replaying = false;
        scan = null;
        replayDir = null;
        anchor = null;
        muted = false;
        liveGain = 1f;
        endExport();
        CLOCK.clear();
        clearSongs();
    }

    /**
     * Starts reading the recording once, off the render thread, for its clock packets and
     * turntable states.
     */
    private static void startScan(class_310 mc) {
        Path dir = replayDir;
        // Cleared before starting, so tick starts the scan once per replay.
        replayDir = null;
        if (dir == null || mc.method_1562() == null) {
            return;
        }
        PacketCodec codec = PacketCodec.of(mc.method_1562());
        // A daemon thread does not keep the game alive if the scan is still running on exit.
        Thread thread = new Thread(() -> prescan(dir, codec), "JustReplay Drop the Beam clock scan");
        thread.setDaemon(true);
        scan = thread;
        thread.start();
    }

    private static void prescan(Path dir, PacketCodec codec) {
        long start = System.nanoTime();
        int found = 0;
        int states = 0;
        try {
            PacketStream stream = PacketStream.open(dir);
            RecordedPacket next;
            // Comparing against the current thread stops this scan once onReplayEnd clears the
            // field or a newer scan replaces it, so a stale scan never adds to the next replay's
            // clock.
            while (scan == Thread.currentThread() && (next = stream.peek()) != null) {
                stream.advance();
                byte[] data = next.data();
                // Cheap prefix test first: only Drop the Beam packets get their id read.
                int[] at = {0};
                String id = payloadId(data, at);
                if (id == null) {
                    continue;
                }
                if (id.equals(CLOCK_PONG.toString())) {
                    // CustomPayload encoding: the channel id, then the two longs as varlongs.
                    long client = readVarLong(data, at, 10);
                    long server = readVarLong(data, at, 10);
                    // Only a payload that ends exactly after the two varlongs counts as a pong; a
                    // truncated varlong leaves the cursor past the end, so the match fails and the
                    // packet is skipped.
                    if (at[0] == data.length) {
                        CLOCK.add(next.tick(), server, client == SAMPLE_MARK);
                        found++;
                    }
                } else if (id.equals(MUSIC_STATE) || id.equals(MUSIC_LIBRARY)) {
                    // Turntable states and the song library are decoded in full.
                    try {
                        if (observe(codec.decode(data), next.tick())) {
                            states++;
                        }
                    } catch (Throwable t) {
                        ReplayCompat.warnOnce("dropthebeam.scan.decode",
                                "Cannot read a recorded Drop the Beam state ahead", t);
                    }
                }
            }
            // A scan that was cancelled or replaced does not log.
            if (scan == Thread.currentThread()) {
            JustReplay.LOGGER.info(
                        "Drop the Beam clock: {} samples and {} turntable states read from the replay in {} ms",
                        found, states, (System.nanoTime() - start) / 1_000_000L);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dropthebeam.scan",
                    "Cannot read the Drop the Beam clock ahead, it is built while playing", t);
        } finally {
            // Set however the scan ended, so song start logging begins even after a failure.
            scanDone = true;
        }
    }

    /**
     * The channel id of a recorded packet's bytes (after its packet id), or null unless it is in
     * the dropthebeam namespace. Leaves {@code at} just past the id.
     */
    private static String payloadId(byte[] data, int[] at) {
        // The shortest candidate is one packet id byte, one length byte and the namespace prefix
        // with at least one more character.
        if (data.length < NAMESPACE_BYTES.length + 3) {
            return null;
        }
        long packetId = readVarLong(data, at, 5);
        if (packetId < 0) {
            return null;
        }
        long idLength = readVarLong(data, at, 5);
        // The id must be longer than the prefix so it has a path, at most 64 bytes, and inside the
        // data, before its bytes are compared with the prefix.
        if (idLength <= NAMESPACE_BYTES.length || idLength > 64
                || at[0] + idLength > data.length
                || !Arrays.equals(data, at[0], at[0] + NAMESPACE_BYTES.length,
                        NAMESPACE_BYTES, 0, NAMESPACE_BYTES.length)) {
            return null;
        }
        String id = new String(data, at[0], (int) idLength, StandardCharsets.UTF_8);
        at[0] += (int) idLength;
        return id;
    }

    /**
     * Reads an unsigned little-endian varint, 7 bits per byte, for example 0xAC 0x02 gives 44 + 2
     * * 128 = 300. When the data runs out or maxBytes pass without a final byte, it returns -1 and
     * leaves the cursor one past the end.
     */
    private static long readVarLong(byte[] data, int[] at, int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            if (at[0] >= data.length) {
                at[0] = data.length + 1;
                return -1;
            }
            byte b = data[at[0]++];
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        at[0] = data.length + 1;
        return -1;
    }

    /**
     * In replay, takes Drop the Beam's recorded clock pongs into the clock map and notes its other
     * packets' turntable states.
     *
     * @return true when the packet was a Drop the Beam clock pong and must be dropped
     */
    static boolean consumeRecorded(class_2596<?> packet, int tick) {
        if (!isOurs(packet)) {
            return false;
        }
        var payload = ((class_2658) packet).comp_1646();
        if (!CLOCK_PONG.equals(payload.method_56479().comp_2242())) {
            observe(packet, tick);
            return false;
        }
        Reflect r = reflect();
        if (r != null) {
            try {
                long client = (long) r.pongClient.invoke(payload);
                long server = (long) r.pongServer.invoke(payload);
                CLOCK.add(tick, server, client == SAMPLE_MARK);
            } catch (Throwable t) {
                ReplayCompat.warnOnce("dropthebeam.pong",
                        "Cannot read a recorded Drop the Beam clock packet", t);
            }
        }
        // Clock pongs are dropped even when the reflection failed, so Drop the Beam never receives
        // a recorded pong.
        return true;
    }

    /** Whether a Drop the Beam client-to-server packet must be held back while replaying. */
    static boolean blockServerbound(class_2596<?> packet) {
        // Drop the Beam's serverbound packets are held back for as long as a replay runs.
        return replaying && packet instanceof class_2817 custom
                && NAMESPACE.equals(custom.comp_1647().method_56479().comp_2242().method_12836());
    }

    /**
     * The replay time a frame sits at, for the clock lookup: the cursor while paused, otherwise
     * interpolated across the last step.
     */
    private static double replayTime(Playback playback, float partialTick) {
        if (playback.isPaused()) {
            return playback.cursor();
        }
        // cursor() already includes the last step: interpolate from the tick before it.
        int step = Math.max(0, playback.lastStep());
        return playback.cursor() - step + partialTick * step;
    }

    /**
     * The speed the clock advances in replay: the playback speed, zero while paused, while the
     * game is paused or while a video export runs.
     */
    private static double clockSpeed(Playback playback, class_310 mc) {
        // The clock also stops while the game is paused or a video export runs; export audio gets
        // its own per-block anchors.
        if (playback.isPaused() || mc.method_1493() || VideoExporter.isActive()) {
            return 0.0;
        }
        return playback.speed();
    }

    static void onFrame(float partialTick) {
        Playback playback = ReplayCompat.playback();
        if (!replaying || playback == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        long target = CLOCK.at(replayTime(playback, partialTick));
        // Clearing the anchor makes serverNanos report an unknown clock until mapping data
        // arrives.
        if (target == Long.MIN_VALUE) {
            // No clock known yet.
            anchor = null;
            return;
        }
        long now = System.nanoTime();
        double speed = clockSpeed(playback, mc);
        var current = anchor;
        long server = target;
        // Slewing only applies while the clock runs at the same speed as the previous anchor; a
        // speed change or a stop starts a fresh anchor at the target.
        if (current != null && speed > 0 && current.speed() == speed) {
            // Slew toward the clock projection so a small drift glides instead of jumping;
            // a large gap (seek, pause) jumps.
            long predicted = current.at(now);
            long gap = target - predicted;
            if (Math.abs(gap) <= JUMP_NANOS) {
                // Each frame moves at most 0.5 ms toward the target, for example a 2 ms drift
                // takes four frames to close; gaps over 30 ms jump straight to the target.
                server = predicted + Math.max(-SLEW_NANOS, Math.min(SLEW_NANOS, gap));
            }
        }
        anchor = new Anchor(now, server, speed);
    }

    // ========== music-in-game ==========

    /** Per tick: starts the pending pre-scan, updates the live gain and mute, and logs song starts. */
    static void tick(class_310 mc, ReplaySession session) {
        Playback playback = session.playback();
        if (replayDir != null) {
            startScan(mc);
        }
        float gainScale = AudioPlayer.gameGain(session.project());
        liveGain = gainScale;
        // Muted while paused, off 1x speed, or with the game audio silenced.
        muted = replaying && (playback.isPaused() || playback.speed() != 1f || gainScale <= 0.001f);
        // Once the pre-scan has ended, log the song starts every 20 ticks when they changed.
        if (scanDone && ++songCheck % 20 == 0) {
            logSongStarts(playback);
        }
    }

    /** The server nanoseconds the clock is at for a given client nanoTime, or MIN_VALUE when unknown. */
    public static long serverNanos(long clientNanos) {
        if (!replaying) {
            return Long.MIN_VALUE;
        }
        // Export mixing: the block's own fixed anchor wins over the live estimate.
        var override = exportOverride;
        // Only the export thread sees the block's override; every other thread keeps the live
        // estimate during an export.
        if (override != null && Thread.currentThread() == exportThread) {
            return override.at(clientNanos);
        }
        // On the render thread, map this moment straight through the clock.
        class_310 mc = class_310.method_1551();
        if (mc.method_18854()) {
            Playback playback = ReplayCompat.playback();
            if (playback != null) {
                long target = CLOCK.at(replayTime(playback, mc.method_60646().method_60637(false)));
                if (target != Long.MIN_VALUE) {
                    // The offset from now is scaled by the clock speed, so while paused every
                    // client time maps to the same server time.
                    return target + Math.round((clientNanos - System.nanoTime()) * clockSpeed(playback, mc));
                }
            }
        }
        var a = anchor;
        return a == null ? Long.MIN_VALUE : a.at(clientNanos);
    }

    /** Whether the replay clock is known; null when not replaying. */
    public static Boolean calibrated() {
        if (!replaying) {
            return null;
        }
        return serverNanos(System.nanoTime()) != Long.MIN_VALUE;
    }

    public static boolean isReplaying() {
        return replaying;
    }

    /**
     * Marks Drop the Beam's audio feed as running. Returns false, leaving it unmarked, while an
     * export holds the feed; otherwise true, to be paired with {@link #exitFeed}.
     */
    public static boolean enterFeed() {
        // The flag is raised before the hold is read so that beginExport, which raises the hold
        // and then waits for this flag to drop, cannot miss a feed: either it sees the feed
        // running and waits, or the feed sees the hold and backs out.
        inFeed = true;
        if (exportHold) {
            inFeed = false;
            return false;
        }
        return true;
    }

    public static void exitFeed() {
        inFeed = false;
    }

    /** Whether Drop the Beam's own audio must be muted. */
    public static boolean audioMuted() {
        return muted;
    }

    /** The replay project's game gain, applied to Drop the Beam's live output. */
    private static volatile float liveGain = 1f;

    /** Scales a sound category's volume by the replay's game gain while replaying. */
    public static float liveCategory(float category) {
        return replaying ? category * liveGain : category;
    }

    // ========== song ticks (where the programmed songs fall on the timeline) ==========

    /** A song starting, or repeating, on a turntable at a replay tick. */
    public record SongStart(class_4208 turntable, String title, double tick, boolean loop) {
    }

    /** A recorded turntable state and the first tick it was seen at. */
    private record StateSeen(class_4208 turntable, int tick, String song, long originNanos,
            long pausedAtMicros, int delayMs, float forcedBpm) {
    }

    /** A song's title and length, from the library. */
    private record SongInfo(String title, long durationMicros) {
    }

    private static final Map<List<Object>, StateSeen> STATES = new LinkedHashMap<>();
    /** Song hex id -> info, from the recorded library packets. */
    private static final Map<String, SongInfo> LIBRARY = new LinkedHashMap<>();

    private static List<SongStart> loggedStarts = List.of();
    private static int songCheck;

    private static void clearSongs() {
        synchronized (STATES) {
            STATES.clear();
            LIBRARY.clear();
        }
        loggedStarts = List.of();
    }

    /** Takes a turntable state or the song library from a packet. True when it was a turntable state. */
    private static boolean observe(class_2596<?> packet, int tick) {
        if (!(packet instanceof class_2658 custom)) {
            return false;
        }
        String id = custom.comp_1646().method_56479().comp_2242().toString();
        try {
            Object payload = custom.comp_1646();
            if (id.equals(MUSIC_STATE)) {
                var turntable = (class_4208) invoke(payload, "turntable");
                Object state = invoke(payload, "state");
                Optional<?> song = (Optional<?>) invoke(state, "song");
                var seen = new StateSeen(turntable, tick,
                        song.map(DropTheBeamCompat::songHex).orElse(null),
                        (long) invoke(state, "originNanos"),
                        (long) invoke(state, "pausedAtMicros"),
                        (int) invoke(state, "delayMs"),
                        (float) invoke(state, "forcedBpm"));
                // The key includes origin and pause time, so a restart or a pause of the same song
                // is a separate state.
                List<Object> key = Arrays.asList(
                        seen.turntable(), seen.song(), seen.originNanos(), seen.pausedAtMicros());
                synchronized (STATES) {
                    // The earliest sighting of a state wins.
                    STATES.merge(key, seen, (a, b) -> a.tick() <= b.tick() ? a : b);
                }
                return true;
            }
            if (id.equals(MUSIC_LIBRARY)) {
                // Library entries replace older ones with the same id, so the latest library
                // packet wins per song.
                for (Object entry : (List<?>) invoke(payload, "entries")) {
                    var info = new SongInfo((String) invoke(entry, "title"),
                            (long) invoke(entry, "durationMicros"));
                    synchronized (STATES) {
                        LIBRARY.put(songHex(invoke(entry, "id")), info);
                    }
                }
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dropthebeam.state",
                    "Cannot read a recorded Drop the Beam turntable state", t);
        }
        return false;
    }

    private static Object invoke(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    /** The song id's hex(), or its toString when it has none. */
    private static String songHex(Object songId) {
        try {
            return (String) invoke(songId, "hex");
        } catch (ReflectiveOperationException e) {
            return String.valueOf(songId);
        }
    }

    /** Every song start and repeat on the clock, sorted by tick. Empty until a clock is built. */
    public static java.util.List<SongStart> songStartTicks() {
        Playback playback = ReplayCompat.playback();
        if (!replaying || playback == null || CLOCK.size() == 0) {
            return List.of();
        }
        List<StateSeen> states;
        Map<String, SongInfo> library;
        synchronized (STATES) {
            states = new ArrayList<>(STATES.values());
            library = new LinkedHashMap<>(LIBRARY);
        }
        states.sort(Comparator.comparingInt(StateSeen::tick));

        List<SongStart> starts = new ArrayList<>();
        for (int i = 0; i < states.size(); i++) {
            StateSeen s = states.get(i);
            // A non-negative pause time is treated as paused, so no start is listed.
            if (s.song() == null || s.pausedAtMicros() >= 0) {
                // No song, or a paused one: nothing starts.
                continue;
            }
            // The next state of the same turntable ends this one.
            int until = playback.duration();
            for (int j = i + 1; j < states.size(); j++) {
                if (states.get(j).turntable().equals(s.turntable())) {
                    until = states.get(j).tick();
                    break;
                }
            }
            // The song is heard at its origin plus the turntable's delay. For example, a 250 ms
            // delay adds 250,000,000 ns.
            long heard = s.originNanos() + s.delayMs() * 1_000_000L;
            double tick = CLOCK.tickAt(heard);
            if (Double.isNaN(tick) || tick > until) {
                continue;
            }
            SongInfo info = library.get(s.song());
            Object turntable = turntableEntity(s.turntable());
            if (info == null) {
                // A song missing from the recorded library is looked up on the loaded turntable's
                // current disc.
                info = discInfo(turntable, s.song());
            }
            String title = info != null && !info.title().isBlank() ? info.title() : s.song();
            starts.add(new SongStart(s.turntable(), title, tick, false));

            // A song of known length on a turntable looping one song repeats until the state ends.
            long duration = info != null ? info.durationMicros() : 0;
            if (duration > 0 && s.forcedBpm() == 0 && "ONE".equals(loopMode(turntable))) {
                // Duration is in microseconds, so *1000 turns it into nanoseconds. For example, a
                // 180 s song repeats every 181.5 s.
                long period = duration * 1000 + SONG_TAIL_NANOS;
                // The cap bounds the loop when the clock keeps mapping repeats inside the replay.
                for (int k = 1; k < 10_000; k++) {
                    double repeat = CLOCK.tickAt(heard + k * period);
                    // Repeats within 10 ticks of the state's end, or past the replay, are dropped.
                    if (Double.isNaN(repeat) || repeat >= until - 10 || repeat > playback.duration()) {
                        break;
                    }
                    starts.add(new SongStart(s.turntable(), title, repeat, true));
                }
            }
        }
        // Starts of one turntable less than 10 ticks apart count once, the earliest kept.
        starts.sort(Comparator.comparingDouble(SongStart::tick));
        // A start is dropped when an earlier kept start on the same turntable lies under 10 ticks
        // away; ticks are sorted first, so the earliest one is kept.
        List<SongStart> unique = new ArrayList<>();
        for (SongStart start : starts) {
            boolean duplicate = false;
            for (SongStart kept : unique) {
                if (kept.turntable().equals(start.turntable())
                        && Math.abs(kept.tick() - start.tick()) < 10) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                unique.add(start);
            }
        }
        return unique;
    }

    /** The turntable's block entity, when it is in the current world and loaded right now. */
    private static Object turntableEntity(class_4208 pos) {
        class_310 mc = class_310.method_1551();
        // The position must be in the current dimension and loaded, or no entity is read.
        if (mc.field_1687 == null || !mc.field_1687.method_27983().equals(pos.comp_2207())
                || !mc.field_1687.method_8477(pos.comp_2208())) {
            return null;
        }
        Object entity = mc.field_1687.method_8321(pos.comp_2208());
        // Only a block entity whose class is simply named TurntableBlockEntity counts.
        return entity != null && entity.getClass().getSimpleName().equals("TurntableBlockEntity") ? entity : null;
    }

    private static String loopMode(Object turntable) {
        try {
            return turntable == null ? null : String.valueOf(invoke(turntable, "loop"));
        } catch (Throwable t) {
            return null;
        }
    }

    /** The loaded block's current disc, when it is the given song (fallback for the library). */
    private static SongInfo discInfo(Object turntable, String song) {
        if (turntable == null) {
            return null;
        }
        try {
            int current = (int) invoke(turntable, "current");
            Object disc = turntable.getClass().getMethod("disc", int.class).invoke(turntable, current);
            // The disc counts only when its id matches the state's song.
            if (disc == null || !song.equals(songHex(invoke(disc, "id")))) {
                return null;
            }
            return new SongInfo((String) invoke(disc, "title"), (long) invoke(disc, "durationMicros"));
        } catch (Throwable e) {
            return null;
        }
    }

    private static void logSongStarts(Playback playback) {
        var starts = songStartTicks();
        // SongStart is a record, so equal lists mean nothing changed and nothing is logged.
        if (starts.equals(loggedStarts)) {
            return;
        }
        loggedStarts = starts;
        for (var start : starts) {
            JustReplay.LOGGER.info("Drop the Beam: turntable {} {} \"{}\" at replay tick {}{}",
                    start.turntable().comp_2208().method_23854(),
                    start.loop() ? "repeats" : "starts",
                    start.title(),
                    String.format(Locale.ROOT, "%.2f", start.tick()),
                    start.tick() < 0 ? " (before the replay)" : "");
        }
    }

    // ========== export audio ==========

    private static float[] block = new float[BLOCK];
    private static float[] blockLeft = new float[BLOCK];
    private static float[] blockRight = new float[BLOCK];

    /**
     * Export begins: holds Drop the Beam's own audio feed off, waiting up to 200 ms for a running
     * feed to leave (with a warning if it does not), and resets the export counters.
     */
    static void beginExport() {
        if (reflect() == null) {
            return;
        }
        exportHold = true;
        long deadline = System.nanoTime() + 200_000_000L;
        // Spins for at most 200 ms; the export goes ahead even when the feed has not left, with a
        // one-time warning.
        while (inFeed && System.nanoTime() < deadline) {
            Thread.onSpinWait();
        }
        if (inFeed) {
            ReplayCompat.warnOnce("dropthebeam.hold",
                    "Drop the Beam's audio thread did not pause for the export", null);
        }
        // The export's own client clock base, an hour ahead of now.
        exportBase = System.nanoTime() + EXPORT_CLOCK_LEAD;
        renderedSamples = 0;
        mixedSamples = 0;
        mixedVoices = 0;
    }

    /** Client nanoseconds the export's first sample is rendered at (see beginExport). */
    private static long exportBase;

    /** Render cursor: the next export sample not yet rendered. */
    private static long renderedSamples;

    // Counters reported after the export.
    private static long mixedSamples;
    private static int mixedVoices;
    private static volatile long lastExportSamples;
    private static volatile int lastExportVoices;

    static void endExport() {
        // The counters are only published for an export that actually began, because beginExport
        // sets the hold.
        if (exportHold) {
            lastExportSamples = mixedSamples;
            lastExportVoices = mixedVoices;
            if (mixedSamples > 0) {
                JustReplay.LOGGER.info("Export audio: {} Drop the Beam samples mixed from {} voices",
                        mixedSamples, mixedVoices);
            }
        }
        exportOverride = null;
        exportThread = null;
        exportHold = false;
    }

    /**
     * Renders this frame's share of Drop the Beam's voices in blocks and adds them to the export
     * audio. Each block renders against its own anchor: the frame's mapped server time plus the
     * block's offset into the frame.
     */
    static void onExportFrame(ExportAudio audio, int frame, int fps,
                              double camX, double camY, double camZ, float yaw, float partialTick) {
        Reflect r = reflect();
        Playback playback = ReplayCompat.playback();
        if (r == null || playback == null || !exportHold) {
            return;
        }
        // Sample range of this frame at 48 kHz, for example frame 1 at 60 fps covers samples
        // 800..1600.
        long frameStart = frame * (long) RATE / fps;
        long frameEnd = (frame + 1) * (long) RATE / fps;
        long frameServer = CLOCK.at(replayTime(playback, partialTick));
        if (frameServer == Long.MIN_VALUE) {
            // No clock yet: this frame stays silent.
            renderedSamples = frameEnd;
            return;
        }
        // Blocks of 480 can end past frameEnd; the overshoot carries into the next frame, which
        // then starts from the cursor rather than from its own frameStart.
        if (renderedSamples < frameStart) {
            renderedSamples = frameStart;
        }

        // Snapshot the voice list for this frame.
        List<?> voices;
        try {
            // Copied so the voices do not change while this frame's blocks render.
            voices = List.copyOf((List<?>) r.voices.get(null));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dropthebeam.voices",
                    "Cannot read Drop the Beam's voices, the export has no Drop the Beam audio", t);
            return;
        }
        // The category volume is read once per frame and applied to every voice.
        float category = class_310.method_1551().field_1690.method_1630(class_3419.field_15247);

        exportThread = Thread.currentThread();
        try {
            while (renderedSamples < frameEnd) {
                // Both times step with the block's offset. For example, a cursor 960 samples past
                // frameStart puts heard at exportBase + 20 ms and server at frameServer + 20 ms.
                long heard = exportBase + Math.round((double) renderedSamples * 1_000_000_000L / RATE);
                long server = frameServer + Math.round((double) (renderedSamples - frameStart) * 1_000_000_000L / RATE);
                // Speed 1.0: inside a block, server time advances exactly with the export's client
                // time.
                exportOverride = new Anchor(heard, server, 1.0);
                Arrays.fill(blockLeft, 0f);
                Arrays.fill(blockRight, 0f);
                int sounding = 0;
                for (Object voice : voices) {
                    if (renderVoice(r, voice, heard, category, camX, camY, camZ, yaw)) {
                        sounding++;
                    }
                }
                if (sounding > 0) {
                    audio.addRendered(renderedSamples, blockLeft, blockRight, BLOCK);
                    mixedSamples += BLOCK;
                    mixedVoices = Math.max(mixedVoices, sounding);
                }
                renderedSamples += BLOCK;
            }
        } finally {
            // Cleared even when a voice throws, so no later call on this thread sees a stale block
            // anchor.
            exportOverride = null;
        }
    }

    /**
     * Renders one voice and adds its spatialized block into blockLeft/blockRight.
     *
     * @return whether this voice produced audible output this block
     */
    private static boolean renderVoice(Reflect r, Object voice, long heard, float category,
                                       double camX, double camY, double camZ, float yaw) {
        try {
            // A closed voice is skipped without being rendered.
            if (r.closed.getBoolean(voice)) {
                return false;
            }
            double dx = r.x.getFloat(voice) - camX;
            double dy = r.y.getFloat(voice) - camY;
            double dz = r.z.getFloat(voice) - camZ;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Linear fall-off to silence at the voice's range, with the range at least 1. For
            // example, distance 8 in range 16 gives 0.5.
            double attenuation = Math.max(0.0, 1.0 - distance / Math.max(1f, r.range.getFloat(voice)));
            double gain = r.gain.getFloat(voice) * category * attenuation;
            // Below this gain the render call is skipped and the voice does not count as sounding.
            if (gain <= 0.0001) {
                return false; // inaudible; skip the render entirely
            }
            Arrays.fill(block, 0f);
            r.render.invoke(r.renderer.get(voice), block, BLOCK, heard);

            // Equal-power pan onto the left/right channels; sqrt(2) keeps a centered voice at full
            // gain on both.
            double yawRad = Math.toRadians(yaw);
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // The pan runs from -1 to 1 and is the horizontal direction to the voice projected on
            // the camera's side axis; a voice directly above or below is centered.
            double pan = horizontal < 1e-6 ? 0.0
                    : (dx * -Math.cos(yawRad) + dz * -Math.sin(yawRad)) / horizontal;
            // A centered voice gets sqrt(0.5) * sqrt(2) = 1 on each side; a voice fully to one
            // side gets sqrt(2) on that side and 0 on the other.
            float gainL = (float) (gain * Math.sqrt((1 - pan) / 2) * Math.sqrt(2));
            float gainR = (float) (gain * Math.sqrt((1 + pan) / 2) * Math.sqrt(2));
            for (int i = 0; i < BLOCK; i++) {
                // Clamp each voice's samples to [-1, 1] before mixing.
                float v = Math.max(-1f, Math.min(1f, block[i]));
                blockLeft[i] += v * gainL;
                blockRight[i] += v * gainR;
            }
            return true;
        } catch (Throwable t) {
            ReplayCompat.warnOnce("dropthebeam.render",
                    "Cannot render a Drop the Beam voice for the export", t);
            return false;
        }
    }

    // ========== /justreplay info ==========

    public static int clockSamples() {
        return CLOCK.size();
    }

    /** The server nanoseconds a replay tick maps to, or MIN_VALUE without a clock. */
    public static long mappedNanos(double tick) {
        return CLOCK.at(tick);
    }

    /**
     * -1 when the reflection failed or the voice list could not be read.
     */
    public static int voiceCount() {
        Reflect r = reflect();
        if (r == null) {
            return -1;
        }
        try {
            return ((List<?>) r.voices.get(null)).size();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Last export's Drop the Beam mix: "N samples, up to M voices". */
    public static String lastExport() {
        return lastExportSamples + " samples, up to " + lastExportVoices + " voices";
    }

    /** Drop the Beam sample count mixed into the last export audio. */
    public static long lastExportSamples() {
        return lastExportSamples;
    }
}
