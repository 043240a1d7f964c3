/*
 * Keeps a record of which chunks the server has sent, from events queued on the network thread and
 * applied on the client tick. It uses that record to write packets for loaded client chunks that
 * were neither sent by the server nor written already. It also builds checkpoint snapshots. A job
 * walks a square of offsets around a center, writes each loaded chunk once, and finally hands head
 * records, then chunk records, then tail records to its callback. Each tick either advances the
 * running checkpoint or, when none runs and the frame is not slow, continues the scan. Both stop
 * on a check cap, a build cap or a nanosecond deadline.
 */
package com.sytelix.justreplay.record;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Writes client chunks the server did not send during the recording, and builds checkpoint
 * chunk snapshots spread over several ticks.
 */
final class ChunkCapture {

    /**
     * Per-tick scan limits: 256 positions checked and 2 chunks built at most. The 250 µs budget is
     * only tested right after a build, so a tick with no builds can check all 256 positions.
     */
    private static final int SCAN_MAX_CHECKS = 256;
    private static final int SCAN_MAX_BUILDS = 2;
    private static final long SCAN_BUDGET_NANOS = 250_000L;
    /**
     * Checkpoint limits, larger than the scan's because a checkpoint must cover its whole area
     * within a bounded number of ticks.
     */
    private static final int CHECKPOINT_MAX_CHECKS = 2048;
    private static final int CHECKPOINT_MAX_BUILDS = 12;
    private static final long CHECKPOINT_BUDGET_NANOS = 600_000L;
    // Frames slower than 25 ms (under 40 FPS) count as slow.
    private static final long SLOW_FRAME_NANOS = 25_000_000L;
    /**
     * A checkpoint that has not started yet waits through at most 40 slow ticks; the 41st slow
     * tick runs it anyway.
     */
    private static final int MAX_DEFERRED_TICKS = 40;
    /**
     * Number of ticks the checkpoint work is spread over when computing the minimum builds per
     * step.
     */
    private static final int CHECKPOINT_TARGET_TICKS = 600;
    /**
     * Caps both radii. At 64 the offset table covers a 129 by 129 square, 16641 positions.
     */
    static final int MAX_RADIUS = 64;

    /** Encodes a packet and passes its bytes to the sink. */
    interface Output {
        void write(Packet<?> packet, Consumer<byte[]> sink);
    }

    /**
     * A RESET event carries key 0, which drain never reads.
     */
    private record Event(int kind, long key) {

        static final int SENT = 0;
        static final int FORGOTTEN = 1;
        static final int RESET = 2;
    }

    // Filled on the network thread, drained on the client tick.
    private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
    /**
     * serverChunks holds chunks the server sent and has not forgotten. written also keeps
     * forgotten chunks, so a scan skips them until a reset or rescanExtraChunks.
     */
    private final LongOpenHashSet serverChunks = new LongOpenHashSet();
    private final LongOpenHashSet written = new LongOpenHashSet();
    /**
     * -1 matches no clamped radius, so the first scan always builds its offset table.
     */
    private int scanRadius = -1;
    private int[] scanOffsets = new int[0];
    private int scanIndex;
    private CheckpointJob checkpoint;

    /** Treated as the frame time when larger than the measured one. */
    volatile static long forcedFrameNanos;

    /**
     * index is the next offset pair to visit, deferred counts slow ticks waited before the first
     * step, and steps counts the ticks that advanced the job.
     */
    private static final class CheckpointJob {
        final int at;
        final int epoch;
        final ClientLevel level;
        final int centerX;
        final int centerZ;
        final int radius;
        final int[] offsets;
        final List<byte[]> head;
        final List<byte[]> tail;
        final List<byte[]> chunks = new ArrayList<>();
        final LongOpenHashSet built = new LongOpenHashSet();
        final Consumer<List<byte[]>> done;
        int index;
        int deferred;
        int steps;

        CheckpointJob(int at, int epoch, ClientLevel level, int centerX, int centerZ, int radius,
                List<byte[]> head, List<byte[]> tail, Consumer<List<byte[]>> done) {
            this.at = at;
            this.epoch = epoch;
            this.level = level;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.offsets = ChunkCapture.offsets(radius);
            this.head = head;
            this.tail = tail;
            this.done = done;
        }
    }

    /** Runs on the network thread. */
    void onPacket(Packet<?> packet) {
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            events.add(new Event(Event.SENT, ChunkPos.pack(chunk.getX(), chunk.getZ())));
        } else if (packet instanceof ClientboundForgetLevelChunkPacket forget) {
            events.add(new Event(Event.FORGOTTEN, ChunkPos.pack(forget.pos().x(), forget.pos().z())));
        } else if (packet instanceof ClientboundLoginPacket || packet instanceof ClientboundRespawnPacket) {
            events.add(new Event(Event.RESET, 0L));
        }
    }

    /**
     * Applies events in arrival order, so a chunk SENT after a RESET survives the clear, and one
     * sent before it does not.
     */
    private void drain() {
        Event event;
        while ((event = events.poll()) != null) {
            switch (event.kind()) {
                case Event.SENT -> {
                    serverChunks.add(event.key());
                    written.add(event.key());
                }
                case Event.FORGOTTEN -> serverChunks.remove(event.key());
                default -> {
                    serverChunks.clear();
                    written.clear();
                }
            }
        }
    }

    void markWritten(int x, int z) {
        written.add(ChunkPos.pack(x, z));
    }

    void rescanExtraChunks() {
        drain();
        // Marks only the server's chunks as written, so client-only chunks written earlier are
        // written again as the scan passes them.
        written.clear();
        written.addAll(serverChunks);
        scanIndex = 0;
    }

    boolean isCheckpointRunning() {
        return checkpoint != null;
    }

    void startCheckpoint(int at, int epoch, ClientLevel level, int centerX, int centerZ, int radius,
            List<byte[]> head, List<byte[]> tail, Consumer<List<byte[]>> done) {
        // The previous job's callback gets null before it is replaced.
        if (checkpoint != null) {
            checkpoint.done.accept(null);
        }
        checkpoint = new CheckpointJob(at, epoch, level, centerX, centerZ,
                Math.min(MAX_RADIUS, radius), head, tail, done);
    }

    /** Aborts a running checkpoint and reports null to its callback. */
    void cancel() {
        if (checkpoint != null) {
            // Cleared before the callback runs, so a callback that calls isCheckpointRunning or
            // startCheckpoint sees no running job.
            var job = checkpoint;
            checkpoint = null;
            job.done.accept(null);
        }
    }

    /**
     * Called before the client drops a chunk, so a running checkpoint whose radius covers it
     * still captures it.
     */
    void beforeForget(ClientLevel level, ChunkPos pos, Output out) {
        var job = checkpoint;
        // Uses a square, not circular, bound: an offset of (3, -5) from the center is inside
        // radius 5 but outside radius 4.
        if (job == null || level != job.level
                || Math.abs(pos.x() - job.centerX) > job.radius
                || Math.abs(pos.z() - job.centerZ) > job.radius) {
            return;
        }
        buildInto(job, level, pos.x(), pos.z(), out);
    }

    /**
     * Returns true only when a new, loaded, non-empty chunk was written. The built set means a
     * chunk captured early by beforeForget is skipped when the ring walk reaches it. Passing false
     * to getChunk asks for no chunk loading.
     */
    private static boolean buildInto(CheckpointJob job, ClientLevel level, int x, int z, Output out) {
        long key = ChunkPos.pack(x, z);
        if (job.built.contains(key)) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
        if (chunk == null || chunk.isEmpty()) {
            return false;
        }
        job.built.add(key);
        out.write(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null),
                job.chunks::add);
        return true;
    }

    /**
     * Per-tick entry point. Advances a running checkpoint, otherwise scans for extra chunks
     * when the frame is not slow.
     */
    void tick(ClientLevel level, int playerChunkX, int playerChunkZ, int scanRadius, int epoch,
            long lastFrameNanos, Output out, Consumer<byte[]> mainSink) {
        drain();
        // Slow when the larger of the measured and forced frame times exceeds 25 ms. For example,
        // 10 ms measured with 30 ms forced counts as slow.
        boolean slow = Math.max(lastFrameNanos, forcedFrameNanos) > SLOW_FRAME_NANOS;
        long start = System.nanoTime();
        if (checkpoint != null) {
            // A checkpoint that has not started yet waits out slow frames, for a bounded number of ticks.
            if (slow && checkpoint.steps == 0 && ++checkpoint.deferred <= MAX_DEFERRED_TICKS) {
                return;
            }
            // Incremented before stepping, so the first step sees steps 1 and ticksLeft 599.
            checkpoint.steps++;
            stepCheckpoint(level, epoch, out, start + CHECKPOINT_BUDGET_NANOS);
            return;
        }
        if (scanRadius > 0 && !slow) {
            scan(level, playerChunkX, playerChunkZ, Math.min(MAX_RADIUS, scanRadius), out, mainSink,
                    start + SCAN_BUDGET_NANOS);
        }
    }

    private void stepCheckpoint(ClientLevel level, int epoch, Output out, long deadline) {
        var job = checkpoint;
        // A level or epoch change aborts the job with a null result.
        if (level != job.level || epoch != job.epoch) {
            cancel();
            return;
        }
        int count = job.offsets.length / 2;
        int builds = 0;
        // Spread the remaining positions over the target tick count.
        int ticksLeft = Math.max(1, CHECKPOINT_TARGET_TICKS - job.steps);
        int minBuilds = Math.min(CHECKPOINT_MAX_BUILDS,
                Math.max(1, (count - job.index + ticksLeft - 1) / ticksLeft));
        for (int checks = 0; job.index < count && checks < CHECKPOINT_MAX_CHECKS
                && builds < CHECKPOINT_MAX_BUILDS; checks++) {
            int x = job.centerX + job.offsets[job.index * 2];
            int z = job.centerZ + job.offsets[job.index * 2 + 1];
            job.index++;
            // The deadline is only checked once minBuilds chunks were built in this step, so the
            // time budget may be overrun to keep pace. Unloaded or empty positions use up checks
            // but not builds.
            if (buildInto(job, level, x, z, out) && ++builds >= minBuilds
                    && System.nanoTime() > deadline) {
                break;
            }
        }
        // Once every offset has been visited, the job is cleared before its callback, and records
        // are passed as head, chunks, then tail.
        if (job.index >= count) {
            checkpoint = null;
            var records = new ArrayList<byte[]>(job.head.size() + job.chunks.size() + job.tail.size());
            records.addAll(job.head);
            records.addAll(job.chunks);
            records.addAll(job.tail);
            job.done.accept(records);
        }
    }

    private void scan(ClientLevel level, int cx, int cz, int radius, Output out,
            Consumer<byte[]> sink, long deadline) {
        // A radius change rebuilds the table and restarts from the center.
        if (radius != scanRadius) {
            scanRadius = radius;
            scanOffsets = offsets(radius);
            scanIndex = 0;
        }
        int count = scanOffsets.length / 2;
        int builds = 0;
        // scanIndex carries over between ticks so the whole area gets covered.
        for (int checks = 0; checks < SCAN_MAX_CHECKS && builds < SCAN_MAX_BUILDS; checks++) {
            // Wrapping ends this tick's pass, so the next tick starts a new pass at the player's
            // chunk.
            if (scanIndex >= count) {
                scanIndex = 0;
                break;
            }
            int x = cx + scanOffsets[scanIndex * 2];
            int z = cz + scanOffsets[scanIndex * 2 + 1];
            scanIndex++;
            long key = ChunkPos.pack(x, z);
            if (written.contains(key) || serverChunks.contains(key)) {
                continue;
            }
            LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
            if (chunk != null && !chunk.isEmpty()) {
                // Marked so later passes skip it until a reset or rescan.
                written.add(key);
                out.write(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null), sink);
                builds++;
                if (System.nanoTime() > deadline) {
                    break;
                }
            }
        }
    }

    /**
     * Shared by all instances and filled lazily per radius; computeIfAbsent allows concurrent
     * callers.
     */
    private static final Map<Integer, int[]> OFFSETS = new ConcurrentHashMap<>();

    private static int[] offsets(int radius) {
        return OFFSETS.computeIfAbsent(radius, ChunkCapture::computeOffsets);
    }

    /** Concentric squares, near chunks first. */
    private static int[] computeOffsets(int radius) {
        // Ring r adds 8r positions, so 1 + 4r(r+1) equals side squared and the array is filled
        // exactly. For radius 1: center, then (-1,-1), (1,-1), (1,1), (-1,1), (0,-1), (1,0),
        // (0,1), (-1,0).
        int side = radius * 2 + 1;
        int[] result = new int[side * side * 2];
        int n = 0;
        result[n++] = 0;
        result[n++] = 0;
        for (int ring = 1; ring <= radius; ring++) {
            // Each side takes 2·ring positions, from one corner up to but not including the next,
            // so each corner appears once.
            for (int d = -ring; d < ring; d++) {
                result[n++] = d; result[n++] = -ring;   // north
                result[n++] = ring; result[n++] = d;    // east
                result[n++] = -d; result[n++] = ring;   // south
                result[n++] = -ring; result[n++] = -d;  // west
            }
        }
        return result;
    }
}
