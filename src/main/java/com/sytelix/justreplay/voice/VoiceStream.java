package com.sytelix.justreplay.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * Streams queued voice pcm into the sound engine.
 *
 * <p>A stream left empty plays digital silence rather than ending.
 */
final class VoiceStream implements AudioStream {
	/**
	 * Signed 16-bit mono little-endian, matching the byte order used in read.
	 */
	static final AudioFormat FORMAT = new AudioFormat(VoiceTrack.SAMPLE_RATE, 16, 1, true, false);

	/** 40 ms of silence while waiting, so the source is never starved. */
	private static final int SILENCE_SAMPLES = 1920;

	/** Above this amount of queued audio (0.3 s), the oldest frames are dropped. */
	private static final int MAX_QUEUED_SAMPLES = VoiceTrack.SAMPLE_RATE * 3 / 10;

	private final ArrayDeque<short[]> queue = new ArrayDeque<>();
	/** Samples already consumed from the head of the queue. */
	private int offset;
	private int queuedSamples;

	/** A frame is ready to be heard. */
	synchronized void push(short[] pcm) {
		queue.add(pcm);
		queuedSamples += pcm.length;
		// playback fell behind: drop the oldest audio
		while (queuedSamples > MAX_QUEUED_SAMPLES && queue.size() > 1) {
			short[] dropped = queue.poll();
			queuedSamples -= dropped.length - offset;
			offset = 0;
		}
	}

	synchronized void clear() {
		queue.clear();
		queuedSamples = 0;
		offset = 0;
	}

	@Override
	public AudioFormat getFormat() {
		return FORMAT;
	}

	@Override
	public synchronized ByteBuffer read(int size) {
		// size is in bytes, two per sample; an odd trailing byte is not filled.
		int samples = Math.min(size / 2, queuedSamples);
		boolean silence = samples == 0;
		if (silence) samples = Math.min(size / 2, SILENCE_SAMPLES);

		ByteBuffer buffer = BufferUtils.createByteBuffer(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		if (silence) {
			for (int i = 0; i < samples; i++) buffer.putShort((short) 0);
		} else {
			int remaining = samples;
			// Terminates because queuedSamples counts exactly the samples left in the queue.
			while (remaining > 0) {
				short[] head = queue.peek();
				int count = Math.min(remaining, head.length - offset);
				for (int i = 0; i < count; i++) buffer.putShort(head[offset + i]);
				offset += count;
				remaining -= count;
				queuedSamples -= count;
				if (offset >= head.length) {
					queue.poll();
					offset = 0;
				}
			}
		}
		buffer.flip();
		return buffer;
	}

	@Override
	public void close() {
		clear();
	}
}
