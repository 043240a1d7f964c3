package com.sytelix.justreplay.editor.audio;

/**
 * A decoded audio file, held as float PCM at the mix rate.
 *
 * <p>The timeline is in ticks (20/s) while audio is frame-based;
 * {@link #PER_TICK} bridges the two.</p>
 */
public final class AudioPcm {

    public static final int RATE = 48_000;
    /** Audio frames per game tick. */
    public static final int PER_TICK = RATE / 20;

    /** One peak per {@link #FINE} frames ≈ 5.3 ms. */
    private static final int FINE = 256;
    /** One coarse peak per {@link #COARSE} frames ≈ 85 ms. */
    private static final int COARSE = 4096;

    public final float[] left, right;
    public final int frames;

    private final byte[] fine, coarse;

    public AudioPcm(float[] left, float[] right) {
        this.left = left;
        this.right = right;
        // The shorter channel sets the length, so indexing both arrays stays in bounds.
        this.frames = Math.min(left.length, right.length);
        this.fine = peaks(FINE);
        this.coarse = peaks(COARSE);
    }

    /** Length in ticks. */
    public double lengthTicks() {
        return frames / (double) PER_TICK;
    }

    public long bytes() {
        // Two 4-byte floats per frame.
        return frames * 8L;
    }

    private byte[] peaks(int bucket) {
        // Ceiling division. For example, 1000 frames in 256-frame buckets gives 4 peaks, the last
        // covering 232 frames.
        byte[] peaks = new byte[(frames + bucket - 1) / bucket];
        for (int b = 0; b < peaks.length; b++) {
            float max = 0;
            int end = Math.min(frames, (b + 1) * bucket);
            for (int i = b * bucket; i < end; i++)
                max = Math.max(max, Math.max(Math.abs(left[i]), Math.abs(right[i])));
            // Clamped to 1, then stored as an unsigned 0..255 value; peak() reads it back with &
            // 0xFF.
            peaks[b] = (byte) Math.round(Math.min(1f, max) * 255);
        }
        return peaks;
    }

    /** Peak amplitude (0..1) over the frame range; serves the nearest detail level. */
    public float peak(long from, long to) {
        from = Math.max(0, from);
        to = Math.min(frames, to);
        if (to <= from) return 0;
        // Ranges of at least 16384 frames use the coarse table.
        boolean wide = to - from >= COARSE * 4L;
        byte[] table = wide ? coarse : fine;
        int bucket = wide ? COARSE : FINE;
        int a = (int) (from / bucket);
        // The last bucket index is clamped to the table.
        int b = (int) Math.min(table.length - 1, (to - 1) / bucket);
        int max = 0;
        for (int i = a; i <= b; i++) max = Math.max(max, table[i] & 0xFF);
        return max / 255f;
    }
}
