package com.sytelix.justreplay.format;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.voice.VoiceTrack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.util.Util;

/**
 * Rolling in-memory history of the session, the backing store of the instant replay. Raw
 * packets are kept as gzip segments of 100 ticks, checkpoints as compressed anchors and voice
 * frames as they come; a saved clip starts from the oldest retained anchor. Memory stays
 * bounded by the window and a byte cap.
 */
public final class ReplayBuffer {

    /**
     * Cap on the counted compressed bytes, 1 GiB; above it trim drops the oldest anchor span even
     * inside the window.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L;
    private static final long LOG_INTERVAL_MS = 60_000L;

    /** One gzip record stream covering the consecutive ticks [startTick, endTick]. */
    private record Segment(int startTick, int endTick, byte[] data) {
    }

    /** A serialized session snapshot usable as a reconstruction point; null data is the anchor pinned at recording start. */
    private record Anchor(int tick, byte[] data) {
    }

    /** One voice body; the trims assume ticks are ordered across the deque. */
    private record VoiceFrame(int tick, byte[] body) {
    }

    /** Stats of a saved clip. */
    public record Saved(Path dir, int durationTicks, int packets, int checkpoints, int voiceFrames) {
    }

    private final ExecutorService executor;

    /**
     * Set from any thread but read by tasks on the buffer thread, hence volatile.
     */
    private volatile int windowTicks;
    private volatile boolean closed;

    // Anchors are ordered by tick; a checkpoint not after the last anchor is ignored.
    private final List<Anchor> anchors = new ArrayList<>();
    private final ArrayDeque<Segment> segments = new ArrayDeque<>();
    private final ArrayDeque<VoiceFrame> voice = new ArrayDeque<>();

    /**
     * The fields below are touched only by tasks on the single buffer thread, so they need no
     * locking.
     */
    private ByteArrayOutputStream segmentBytes;
    private DataOutputStream out;
    private int segmentStart;
    private int segmentEnd;
    private int lastTick;
    private long bytes;
    private long lastLog;
    private boolean warnedFull;

    public ReplayBuffer(int startTick, int windowTicks) {
        // Floor of 20 ticks; the same floor applies in setWindowTicks.
        this.windowTicks = Math.max(20, windowTicks);
        this.lastTick = startTick;
        // The anchor at recording start marks the origin; it carries no data.
        this.anchors.add(new Anchor(startTick - 1, null));
        // A single thread runs every task in submission order; it is a daemon so it never keeps
        // the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "JustReplay buffer");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    public int windowTicks() {
        return windowTicks;
    }

    public void setWindowTicks(int windowTicks) {
        this.windowTicks = Math.max(20, windowTicks);
    }

    /** Buffers one raw packet. */
    public void write(int tick, byte[] data) {
        run(() -> append(tick, data));
    }

    /**
     * Buffers one checkpoint as a compressed anchor. Skipped when its tick is not after the
     * last anchor, or when the last checkpoint is less than 90 % of the spacing old; a
     * compression failure is logged and drops it.
     */
    public void addCheckpoint(int tick, List<byte[]> records, int spacing) {
        run(() -> {
            Anchor last = anchors.isEmpty() ? null : anchors.get(anchors.size() - 1);
            if (last != null && tick <= last.tick()) return;
            // The data check lets the first real checkpoint after the origin anchor through.
            // Example: spacing 1200 skips any checkpoint less than 1080 ticks after the last one.
            if (last != null && last.data() != null && tick - last.tick() < spacing - spacing / 10) return;
            var raw = new ByteArrayOutputStream(64 * 1024);
            try (var data = new DataOutputStream(new BufferedOutputStream(
                    SegmentedStream.gzip(raw, 64 * 1024, false, Deflater.BEST_COMPRESSION), 64 * 1024))) {
                for (byte[] record : records) {
                    // Tick 0 keeps the record layout of packets (tick, length, bytes), so decode
                    // reads anchors and segments alike.
                    data.writeInt(0);
                    data.writeInt(record.length);
                    data.write(record);
                }
            } catch (IOException e) {
                JustReplay.LOGGER.warn("Cannot buffer the checkpoint at tick {}: {}", tick, e.toString());
                return;
            }
            byte[] compressed = raw.toByteArray();
            anchors.add(new Anchor(tick, compressed));
            bytes += compressed.length;
            trim();
        });
    }

    /** Buffers one encoded voice frame body. */
    public void writeVoice(int tick, byte[] body) {
        run(() -> {
            voice.add(new VoiceFrame(tick, body));
            // 16 is a per-frame overhead estimate; dropBeforeFirstAnchor subtracts the same
            // amount, so the counter returns to zero.
            bytes += body.length + 16;
        });
    }

    /** Checkpoint spacing for a window: five per window, at least 1200 ticks apart. */
    public static int checkpointInterval(int windowTicks) {
        // Example: a 12000 tick window gives 2400; a 3000 tick window gives 1200.
        return Math.max(1200, windowTicks / 5);
    }

    /**
     * Writes the buffered window as a complete replay in dir and returns its stats; the
     * result completes exceptionally when the buffer is empty or closed. The snapshot is
     * taken on the buffer thread, the files are written on the I/O pool through a .tmp folder.
     */
    public CompletableFuture<Saved> save(Path dir, ReplayMeta meta, byte[] registries) {
        var result = new CompletableFuture<Saved>();
        // run returns false once closed or after shutdown, which leads to the closed failure
        // below.
        if (!run(() -> {
            try {
                // Seals the open segment so the latest packets are in the snapshot; the next
                // append starts a new one.
                closeSegment();
                trim();
                // && binds tighter than ||: empty means no anchor, or only the dataless origin
                // anchor with no segments.
                if (anchors.isEmpty() || segments.isEmpty() && anchors.get(0).data() == null) {
                    // Only removes dir when it is an empty folder; a non-empty one is left as is.
                    discard(null, dir);
                    result.completeExceptionally(new IllegalStateException("The replay buffer is empty"));
                    return;
                }
                // Copies taken on the buffer thread, so the pool never touches the live deques.
                var a = List.copyOf(anchors);
                var s = List.copyOf(segments);
                var v = List.copyOf(voice);
                int end = lastTick;
                Util.ioPool().execute(() -> {
                    // The staging folder sits next to dir; ReplayStorage.list skips any name
                    // ending in .tmp.
                    Path tmp = dir.resolveSibling(dir.getFileName() + ".tmp");
                    try {
                        Saved written = writeClip(tmp, meta, registries, a, s, v, end);
                        // deleteIfExists only removes an empty folder or a file; a non-empty dir
                        // throws and the save fails here.
                        Files.deleteIfExists(dir);
                        Files.move(tmp, dir);
                        // Rebuilt with dir because written carries the staging path.
                        result.complete(new Saved(dir, written.durationTicks(), written.packets(),
                                written.checkpoints(), written.voiceFrames()));
                    } catch (Throwable failure) {
                        discard(tmp, dir);
                        result.completeExceptionally(failure);
                    }
                });
            } catch (Throwable t) {
                discard(null, dir);
                result.completeExceptionally(t);
            }
        })) {
            discard(null, dir);
            result.completeExceptionally(new IllegalStateException("The replay buffer is closed"));
        }
        return result;
    }

    /** Removes the half written staging folder of a failed save, and the reserved folder when it is empty. */
    private static void discard(Path tmp, Path reserved) {
        try {
            if (tmp != null) ReplayStorage.deleteRecursively(tmp);
            if (Files.isDirectory(reserved)) {
                try (var children = Files.list(reserved)) {
                    if (children.findAny().isEmpty()) Files.delete(reserved);
                }
            }
        } catch (IOException e) {
            JustReplay.LOGGER.warn("Cannot remove the folder of a failed clip {}: {}", reserved, e.toString());
        }
    }

    /** Stops the buffer and drops everything it holds. */
    public void close() {
        if (closed) return;
        closed = true;
        // Queued behind any pending tasks, so they finish before the state is cleared; after
        // shutdown, run rejects new work.
        executor.execute(() -> {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) {
                }
            }
            anchors.clear();
            segments.clear();
            voice.clear();
            out = null;
            segmentBytes = null;
            bytes = 0;
        });
        executor.shutdown();
    }

    private boolean run(Runnable task) {
        // The flag avoids a submit; the catch covers a close that races past it.
        if (closed) return false;
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void append(int tick, byte[] data) {
        try {
            // A segment spans under 100 ticks from its first packet: one starting at 200 closes
            // when tick 300 arrives. After a write failure out is null, so the partial segment is
            // replaced by a fresh one.
            if (out == null || tick - segmentStart >= SegmentedStream.SEGMENT_TICKS) {
                closeSegment();
                segmentBytes = new ByteArrayOutputStream(64 * 1024);
                out = new DataOutputStream(new BufferedOutputStream(SegmentedStream.gzip(segmentBytes, 16 * 1024, false, SegmentedStream.STREAM_LEVEL), 16 * 1024));
                segmentStart = tick;
            }
            out.writeInt(tick);
            out.writeInt(data.length);
            out.write(data);
            segmentEnd = tick;
            // lastTick never moves backwards, so an out-of-order packet does not shrink the
            // window.
            if (tick > lastTick) lastTick = tick;
        } catch (IOException e) {
            JustReplay.LOGGER.warn("Replay buffer segment failed: {}", e.toString());
            out = null;
        }
    }

    /** Seals the open segment, trims the retention and logs periodic stats. */
    private void closeSegment() throws IOException {
        if (out == null) return;
        out.close();
        byte[] data = segmentBytes.toByteArray();
        out = null;
        segmentBytes = null;
        segments.add(new Segment(segmentStart, segmentEnd, data));
        bytes += data.length;
        trim();
        long now = System.currentTimeMillis();
        if (now - lastLog >= LOG_INTERVAL_MS) {
            lastLog = now;
            JustReplay.LOGGER.debug("Replay buffer: {} s in {} segments, {} anchors, {} voice frames, {} KB", anchors.isEmpty() ? 0 : (lastTick - anchors.get(0).tick()) / 20, segments.size(), anchors.size(), voice.size(), bytes / 1024);
        }
    }

    /**
     * Drops anchors superseded by a later one at or before the window edge, and everything
     * before the first kept anchor. The byte cap drops the oldest part early as a safety valve.
     */
    private void trim() {
        // Negative early in a session, so nothing is trimmed until a full window has passed.
        int cutoff = lastTick - windowTicks;
        while (anchors.size() > 1 && anchors.get(1).tick() <= cutoff) dropFirstAnchor();
        dropBeforeFirstAnchor();
        // Can drop every anchor, the origin included; dropBeforeFirstAnchor then clears everything
        // and a save reports empty.
        while (bytes > MAX_BYTES && !anchors.isEmpty()) {
            if (!warnedFull) {
                warnedFull = true;
                JustReplay.LOGGER.warn("Replay buffer over {} MB, dropping its oldest part early", MAX_BYTES >> 20);
            }
            dropFirstAnchor();
            dropBeforeFirstAnchor();
        }
    }

    /** Drops the segments and voice frames no remaining anchor could start from. */
    private void dropBeforeFirstAnchor() {
        // With no anchor, MAX_VALUE drops all segments and voice. A segment that straddles the
        // anchor tick is kept; writeClip skips its older packets.
        int keepAfter = anchors.isEmpty() ? Integer.MAX_VALUE : anchors.get(0).tick();
        while (!segments.isEmpty() && segments.peekFirst().endTick() <= keepAfter) bytes -= segments.pollFirst().data().length;
        while (!voice.isEmpty() && voice.peekFirst().tick() <= keepAfter) bytes -= voice.pollFirst().body().length + 16;
    }

    private void dropFirstAnchor() {
        Anchor first = anchors.remove(0);
        if (first.data() != null) bytes -= first.data().length;
    }

    /** Assembles the retained segments, the checkpoints and the voice into a complete replay dir, returning its stats. */
    private static Saved writeClip(Path dir, ReplayMeta meta, byte[] registries, List<Anchor> anchors, List<Segment> segments, List<VoiceFrame> voice, int lastTick) throws IOException {
        Anchor start = anchors.get(0);
        // startedAt is moved back by the clip duration so it marks the clip start.
        int base = start.data() == null ? start.tick() + 1 : start.tick();
        Files.createDirectories(dir);
        meta.durationTicks = Math.max(0, lastTick - base);
        // Example: 1200 ticks × 50 ms moves startedAt back 60000 ms.
        meta.startedAt -= (long) meta.durationTicks * 50L;
        ReplayStorage.writeMeta(dir, meta);
        if (registries != null) RegistryIds.write(dir, registries);
        int packets = 0;
        try (var stream = new SegmentedStream(dir.resolve(ReplayStorage.STREAM))) {
            if (start.data() != null) {
                for (RecordedPacket packet : decode(start.data())) {
                    stream.write(0, packet.data());
                    packets++;
                }
            }
            for (Segment segment : segments) {
                for (RecordedPacket packet : decode(segment.data())) {
                    // Packets at or before the anchor tick are already covered by its snapshot.
                    if (packet.tick() <= start.tick()) continue;
                    stream.write(packet.tick() - base, packet.data());
                    packets++;
                }
            }
        }
        int checkpoints = 0;
        for (int i = 1; i < anchors.size(); i++) {
            Anchor anchor = anchors.get(i);
            // Only checkpoints strictly after the clip start are kept, each at a tick relative to
            // base.
            if (anchor.data() == null || anchor.tick() - base <= 0) continue;
            var records = new ArrayList<byte[]>();
            for (RecordedPacket packet : decode(anchor.data())) records.add(packet.data());
            Checkpoints.write(dir, anchor.tick() - base, records);
            checkpoints++;
        }
        int frames = 0;
        if (!voice.isEmpty()) {
            try (var out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve("voice.bin.gz")), 64 * 1024), 64 * 1024))) {
                out.writeInt(VoiceTrack.MAGIC);
                out.writeInt(VoiceTrack.VERSION);
                for (VoiceFrame frame : voice) {
                    if (frame.tick() <= start.tick()) continue;
                    out.writeInt(frame.tick() - base);
                    // Only the relative tick precedes each body; no length is written.
                    out.write(frame.body());
                    frames++;
                }
            }
        }
        JustReplay.LOGGER.info("Replay buffer saved to {}: {} ticks, {} packets, {} checkpoints, {} voice frames", dir, meta.durationTicks, packets, checkpoints, frames);
        return new Saved(dir, meta.durationTicks, packets, checkpoints, frames);
    }

    private static List<RecordedPacket> decode(byte[] gz) throws IOException {
        var packets = new ArrayList<RecordedPacket>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new ByteArrayInputStream(gz), 64 * 1024), 64 * 1024))) {
            PacketStream.readRecords(in, packets);
        }
        return packets;
    }
}
