/*
 * Reads recorded packets in tick order from stream.bin.gz, split by the offsets in index.bin. open
 * builds the segment list and rewinds; peek and advance walk a cursor of segment and position, and
 * seekToTick moves it. Every load goes through one synchronized cache of futures, so the caller
 * blocks on the current segment while the next one is already being read.
 */
package com.sytelix.justreplay.format;

import com.sytelix.justreplay.JustReplay;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import net.minecraft.util.Util;

/**
 * Streaming reader for a segmented replay stream: each {@code index.bin} segment is one gzip member, decompressed on demand on a background thread with the next segment prefetched and kept in a small LRU cache, so memory stays bounded without holding the whole replay.
 *
 * <p>A missing or empty index degrades to a single segment covering the whole stream. Compressed segments larger than 2 GiB cannot be represented by one byte array and are skipped.</p>
 */
public final class PacketStream {

    /**
     * The first tick a segment holds and its byte range in the stream file.
     */
    private record Segment(int startTick, long offset, long length) {}

    private static final int CACHE = 4;

    private final Path file;
    private final List<Segment> segments;

    /**
     * Access order (the true argument) makes this LRU: past four entries the least recently used
     * future is evicted, and a later load of that index reads the file again.
     */
    private final Map<Integer, CompletableFuture<List<RecordedPacket>>> cache = new LinkedHashMap<>(8, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Integer, CompletableFuture<List<RecordedPacket>>> eldest) {
            return size() > CACHE;
        }
    };

    /**
     * Cursor: current segment index, position of the next packet in it, and that segment's
     * packets.
     */
    private int segment;
    private int position;
    private List<RecordedPacket> current;

    private PacketStream(final Path file, final List<Segment> segments) {
        this.file = file;
        this.segments = segments;
    }

    public static PacketStream open(final Path dir) throws IOException {
        final Path file = dir.resolve("stream.bin.gz");
        final long size = Files.size(file);
        final List<Segment> segments = new ArrayList<>();
        final Path index = dir.resolve("index.bin");
        if(Files.exists(index)) {
            // Keep only in-bounds offsets in order: a truncated trailing entry must not poison valid earlier ones, and any offset regression is ignored rather than aborting the load.
            final List<long[]> entries = new ArrayList<>();
            try(DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(index)))) {
                while(true) {
                    final int startTick;
                    try {
                        // Each index entry is a 4-byte tick then an 8-byte offset; EOF at an entry
                        // boundary ends the list, EOF inside the offset is caught below.
                        startTick = in.readInt();
                    }catch (final EOFException end) {
                        break;
                    }
                    final long offset = in.readLong();
                    if(offset >= 0L && offset < size) {
                        entries.add(new long[] {startTick, offset});
                    }
                }
            }catch (final EOFException ignored) {}
            // Each segment runs to the next kept offset or to the end of the file; offsets 0, 5000
            // and 9000 in a 12000-byte file give lengths 5000, 4000 and 3000.
            for(int i = 0; i < entries.size(); i++) {
                final long offset = entries.get(i)[1];
                final long next = i + 1 < entries.size() ? entries.get(i + 1)[1] : size;
                // A following offset at or below this one yields no segment: with offsets 0, 5000,
                // 3000 the entry at 5000 is dropped.
                if(next > offset) {
                    segments.add(new Segment((int) entries.get(i)[0], offset, next - offset));
                }
            }
        }
        if(segments.isEmpty()) {
            segments.add(new Segment(0, 0L, size));
        }
        final PacketStream stream = new PacketStream(file, segments);
        stream.rewind();
        return stream;
    }

    public void rewind() {
        this.segment = 0;
        this.position = 0;
        this.current = load(0);
        prefetch(1);
    }

    /**
     * Picks the last segment starting at or before the tick, or the first one when none does.
     */
    public void seekToTick(final int tick) {
        int index = 0;
        for(int i = this.segments.size() - 1; i >= 0; i--) {
            if(this.segments.get(i).startTick() <= tick) {
                index = i;
                break;
            }
        }
        this.segment = index;
        this.current = load(index);
        this.position = 0;
        // Skips every packet at or before the tick, so the next peek returns the first later one;
        // ticks 100, 110, 120, 130 with target 120 leave position at 3.
        while(this.position < this.current.size() && this.current.get(this.position).tick() <= tick) {
            this.position++;
        }
        prefetch(index + 1);
    }

    public Path dir() {
        return this.file.getParent();
    }

    public RecordedPacket peek() {
        // Steps over used-up segments, empty ones included, prefetching each next one; returns
        // null only once the last segment is used up.
        while(this.current != null && this.position >= this.current.size()) {
            if(this.segment + 1 >= this.segments.size()) {
                return null;
            }
            this.segment++;
            this.position = 0;
            this.current = load(this.segment);
            prefetch(this.segment + 1);
        }
        return this.current == null ? null : this.current.get(this.position);
    }

    public void advance() {
        this.position++;
    }

    public int lastTick() {
        // Blocks on reading the last segment, which then stays cached; an empty last segment falls
        // back to its start tick.
        final List<RecordedPacket> last = load(this.segments.size() - 1);
        return last.isEmpty() ? this.segments.get(this.segments.size() - 1).startTick() : last.get(last.size() - 1).tick();
    }

    public boolean isEmpty() {
        // Peeks from the cursor, so it reports whether any packets remain and may move the cursor
        // into later segments.
        return peek() == null;
    }

    private List<RecordedPacket> load(final int index) {
        // join blocks until the background read finishes; read logs its own failures and returns a
        // list.
        return future(index).join();
    }

    private void prefetch(final int index) {
        if(index < this.segments.size()) {
            future(index);
        }
    }

    /**
     * The only access to the cache, synchronized because the map is not thread-safe;
     * computeIfAbsent starts at most one read per cached index.
     */
    private synchronized CompletableFuture<List<RecordedPacket>> future(final int index) {
        return this.cache.computeIfAbsent(index, i -> CompletableFuture.supplyAsync(() -> read(this.segments.get(i)), Util.backgroundExecutor()));
    }

    private List<RecordedPacket> read(final Segment s) {
        final List<RecordedPacket> packets = new ArrayList<>();
        // With the single-segment fallback, a stream beyond this bound reads as empty.
        if(s.length() < 0L || s.length() > Integer.MAX_VALUE - 8L) {
            JustReplay.LOGGER.error("Replay segment at {} is {} bytes, too large to read (limit 2 GiB); the rest of the stream is skipped", s.offset(), s.length());
            return packets;
        }
        final byte[] bytes;
        try(RandomAccessFile raf = new RandomAccessFile(this.file.toFile(), "r")) {
            bytes = new byte[(int) s.length()];
            raf.seek(s.offset());
            raf.readFully(bytes);
        }catch (final IOException e) {
            JustReplay.LOGGER.error("Cannot read replay segment at {}", s.offset(), e);
            return packets;
        }
        // A damaged deflate block is tolerated: the records read up to it are kept.
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes), 65536), 65536))) {
            readRecords(in, packets);
        }catch (final IOException | RuntimeException damaged) {
            JustReplay.LOGGER.warn("Replay segment at {} is damaged ({}), keeping {} packets", s.offset(), damaged.toString(), packets.size());
        }
        return packets;
    }

    static void readRecords(final DataInputStream in, final List<RecordedPacket> packets) throws IOException {
        while(true) {
            final int tick;
            try {
                // EOF before a record's tick is the normal end; EOF later inside a record
                // propagates as an error.
                tick = in.readInt();
            }catch (final EOFException end) {
                return;
            }
            final int length = in.readInt();
            // Lengths must lie between 0 and 67,108,864 bytes (64 MiB) before the array is
            // allocated.
            if(length < 0 || length > 64 * 1024 * 1024) {
                throw new IOException("Corrupted packet length " + length);
            }
            final byte[] data = new byte[length];
            in.readFully(data);
            packets.add(new RecordedPacket(tick, data));
        }
    }

}
