package com.sytelix.justreplay.format;

import com.sytelix.justreplay.JustReplay;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streams recorded packets to the replay stream on a background thread so the game thread never blocks on disk.
 */
public final class ReplayWriter implements AutoCloseable {

    public static final String INDEX = "index.bin";

    private final ExecutorService executor;
    private final SegmentedStream stream;

    /** Queued record bytes beyond which the disk is clearly not keeping up. */
    private static final long BACKLOG_WARN_BYTES = 256L << 20;
    /**
     * Bytes accepted by write but not yet handled by the writer thread.
     */
    private final AtomicLong queuedBytes = new AtomicLong();

    private volatile boolean failed;
    private volatile boolean backlogWarned;
    private volatile boolean closedCleanly = true;
    private volatile int lastTick;

    public ReplayWriter(Path file) throws IOException {
        this.stream = new SegmentedStream(file);
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "JustReplay writer");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    public void write(int tick, byte[] data) {
        if (failed) return;
        long queued = queuedBytes.addAndGet(data.length);
        // Warns only once per writer.
        if (queued > BACKLOG_WARN_BYTES && !backlogWarned) {
            backlogWarned = true;
            JustReplay.LOGGER.warn("The replay writer is {} MB behind, the disk or the CPU cannot keep up", queued >> 20);
        }
        executor.execute(() -> {
            try {
                // After a failure, the queued tasks skip the disk but still release their bytes in
                // finally.
                if (!failed) {
                    stream.write(tick, data);
                    // Updated only on the writer thread; volatile so other threads can read it.
                    lastTick = Math.max(lastTick, tick);
                }
            } catch (IOException e) {
                failed = true;
                JustReplay.LOGGER.error("Failed to write replay data", e);
            } finally {
                queuedBytes.addAndGet(-data.length);
            }
        });
    }

    public boolean failed() {
        return failed;
    }

    public int lastTick() {
        return lastTick;
    }

    /** True when every queued write reached the disk and the stream closed without error. */
    public boolean closedCleanly() {
        return closedCleanly && !failed;
    }

    /** Pushes buffered compressed bytes to the file. */
    public void flush() {
        if (failed) return;
        executor.execute(() -> {
            try {
                stream.flush();
            } catch (IOException e) {
                failed = true;
                JustReplay.LOGGER.error("Failed to flush replay data", e);
            }
        });
    }

    /** Runs a task on the writer thread, after the queued writes. */
    public void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            // Writer already closed.
        }
    }

    @Override
    public void close() {
        // Queued after every pending write, so they reach the stream before it closes.
        executor.execute(() -> {
            try {
                stream.close();
            } catch (IOException e) {
                closedCleanly = false;
                JustReplay.LOGGER.error("Failed to close replay stream", e);
            }
        });
        executor.shutdown();
        try {
            // Bounded wait so a stalled disk cannot hang the caller.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                closedCleanly = false;
                JustReplay.LOGGER.error("The replay writer did not finish within 30 s, the end of the recording may be missing");
            }
        } catch (InterruptedException e) {
            closedCleanly = false;
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
