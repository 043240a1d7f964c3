package com.sytelix.justreplay.editor.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * The rendered mix, fed to the sound engine ahead of the playhead.
 *
 * <p>Infinite on purpose: when nothing is queued the stream returns silence
 * instead of ending, so it can react the instant a clip appears again.</p>
 */
final class MixStream implements AudioStream {

    /**
     * 16-bit signed, little-endian, stereo: 4 bytes per frame.
     */
    static final AudioFormat FORMAT = new AudioFormat(AudioPcm.RATE, 16, 2, true, false);

    /** Silent frames returned per read when nothing is queued. */
    private static final int SILENCE_FRAMES = AudioPcm.RATE / 25;
    /** Cap on unread audio (≈0.5s): past it the oldest blocks are dropped. */
    private static final int MAX_QUEUED_FRAMES = AudioPcm.RATE / 2;

    private final ArrayDeque<short[]> queue = new ArrayDeque<>();
    /** Samples already consumed from the head buffer. */
    private int offset;
    private int queuedFrames;

    synchronized void push(short[] interleaved) {
        queue.add(interleaved);
        queuedFrames += interleaved.length / 2;
        // At least the newest block is always kept; the oldest blocks are dropped first.
        while (queuedFrames > MAX_QUEUED_FRAMES && queue.size() > 1) {
            short[] dropped = queue.poll();
            // The head may be partly read, so only its unread part is subtracted. The next head is
            // untouched, so offset restarts at 0.
            queuedFrames -= (dropped.length - offset) / 2;
            offset = 0;
        }
    }

    synchronized void clear() {
        queue.clear();
        queuedFrames = 0;
        offset = 0;
    }

    @Override
    public AudioFormat getFormat() {
        return FORMAT;
    }

    @Override
    public synchronized ByteBuffer read(int size) {
        // Four bytes per frame. A read never takes more than is queued.
        int frames = Math.min(size / 4, queuedFrames);
        boolean silence = frames == 0;
        if (silence) frames = Math.min(size / 4, SILENCE_FRAMES);

        ByteBuffer buffer = BufferUtils.createByteBuffer(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        if (silence) {
            for (int i = 0; i < frames * 2; i++) buffer.putShort((short) 0);
        } else {
            int remaining = frames * 2; // in shorts
            while (remaining > 0) {
                short[] head = queue.peek();
                // Reads may span several blocks; each pass takes what is left of the head.
                int count = Math.min(remaining, head.length - offset);
                for (int i = 0; i < count; i++) buffer.putShort(head[offset + i]);
                offset += count;
                remaining -= count;
                queuedFrames -= count / 2;
                if (offset >= head.length) {
                    queue.poll();
                    offset = 0;
                }
            }
        }
        // Flipped so the engine reads from the start of what was written.
        buffer.flip();
        return buffer;
    }

    @Override
    public void close() {
        clear();
    }
}
