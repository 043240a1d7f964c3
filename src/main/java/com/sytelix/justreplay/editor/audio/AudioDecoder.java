package com.sytelix.justreplay.editor.audio;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.sounds.JOrbisAudioStream;

/**
 * Decodes audio files into {@link AudioPcm}. Ogg Vorbis goes through the engine's
 * own decoder ({@link JOrbisAudioStream}); WAV is parsed in-process (8- to 32-bit
 * PCM plus 32/64-bit IEEE float — compressed WAV exports must be converted to PCM
 * first).
 *
 * <p>MP3/FLAC/M4A/AAC/Opus are rejected with a {@link DecodeException} whose
 * message carries the sentence shown to the user — there is no ffmpeg inside the
 * mod. Everything is resampled to the export rate (48 kHz) and duration-capped
 * here, once, so the cache and the renderer only ever see the final form.
 */
public final class AudioDecoder {

	/** Longest accepted audio file. */
	public static final int MAX_SECONDS = 600;

	private static final int WAVE_PCM = 0x0001;
	private static final int WAVE_FLOAT = 0x0003;
	private static final int WAVE_EXTENSIBLE = 0xFFFE;

	private AudioDecoder() {}

	/** A failure the editor shows to the user. */
	public static final class DecodeException extends IOException {
		public DecodeException(String message) {
			super(message);
		}
	}

	/** Whether an extension is directly decodable ({@code supported}) or a known
	 * format that must be converted first ({@code convertible}). */
	public static boolean isSupported(String file) {
		String name = file.toLowerCase(Locale.ROOT);
		// This matches decode's dispatch: only these two extensions reach a decoder.
		return name.endsWith(".ogg") || name.endsWith(".wav");
	}

	public static boolean isConvertible(String file) {
		String name = file.toLowerCase(Locale.ROOT);
		return name.endsWith(".mp3") || name.endsWith(".flac") || name.endsWith(".m4a")
				|| name.endsWith(".aac") || name.endsWith(".opus");
	}

	/** Decodes {@code file}, dispatching on its extension, resampled to 48 kHz and
	 * capped at {@link #MAX_SECONDS}. */
	public static AudioPcm decode(Path file) throws IOException {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		if (name.endsWith(".ogg")) return decodeOgg(file);
		if (name.endsWith(".wav")) return decodeWav(file);
		// This message is the sentence the editor shows to the user.
		throw new DecodeException("unsupported format, convert it to OGG or WAV");
	}

	// ---- OGG ----------------------------------------------------------------

	private static AudioPcm decodeOgg(Path file) throws IOException {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file), 65536);
			 JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
			int channels = Math.max(1, stream.getFormat().getChannels());
			float rate = stream.getFormat().getSampleRate();
			// The cap counts interleaved samples, not frames. 48 kHz stereo allows 48000 × 600 × 2
			// = 57,600,000 floats.
			long cap = (long) (rate * MAX_SECONDS) * channels;
			FloatArrayList samples = new FloatArrayList(1 << 20);
			// readChunk hands over interleaved floats at the stream's own rate;
			// check the cap while decoding so an overlong file stops early
			while (stream.readChunk(samples::add)) {
				// Going past the cap throws, and the samples gathered so far are discarded.
				if (samples.size() > cap) throw new DecodeException("longer than 10 minutes");
			}
			// The backing array can be longer than the list, and only the first size() entries are
			// read.
			float[] data = samples.elements();
			// A trailing partial frame is dropped, channels beyond the second are ignored, and
			// mono is copied to both sides.
			int frames = samples.size() / channels;
			float[] left = new float[frames];
			float[] right = new float[frames];
			for (int i = 0; i < frames; i++) {
				left[i] = data[i * channels];
				right[i] = channels > 1 ? data[i * channels + 1] : left[i];
			}
			return resample(left, right, rate);
		}
	}

	// ---- WAV ----------------------------------------------------------------

	private static AudioPcm decodeWav(Path file) throws IOException {
		long fileSize = Files.size(file);
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(Files.newInputStream(file), 65536))) {
			if (!"RIFF".equals(fourCc(in))) throw new DecodeException("not a WAV file");
			readIntLe(in); // RIFF chunk size
			if (!"WAVE".equals(fourCc(in))) throw new DecodeException("not a WAV file");

			int format = -1, channels = 0, rate = 0, bits = 0, blockAlign = 0;
			while (true) {
				String id;
				try {
					id = fourCc(in);
				} catch (EOFException end) {
					throw new DecodeException("no audio data in the WAV file");
				}
				// Chunk sizes are unsigned 32-bit values, so the sign bit is masked into a long.
				long size = readIntLe(in) & 0xFFFFFFFFL;
				if ("fmt ".equals(id)) {
					format = readShortLe(in);
					channels = readShortLe(in);
					rate = readIntLe(in);
					readIntLe(in); // byte rate
					blockAlign = readShortLe(in);
					bits = readShortLe(in);
					long read = 16;
					// WAVE_FORMAT_EXTENSIBLE: the real format lives in the subformat GUID
					if (format == WAVE_EXTENSIBLE && size >= 40) {
						readShortLe(in);   // cbSize (22)
						readShortLe(in);   // valid bits per sample
						readIntLe(in);     // channel mask
						format = readShortLe(in); // first two bytes of the subformat
						// cbSize, valid bits, channel mask and the subformat's first two bytes add
						// up to these 10 bytes.
						read += 10;
					}
					// RIFF chunks are padded to an even length, so an odd size carries one extra
					// pad byte.
					skip(in, size - read + (size & 1));
				} else if ("data".equals(id)) {
					if (format < 0) throw new DecodeException("WAV data before its format");
					// a streamed/growing size means "to end of file"
					if (size == 0xFFFFFFFFL || size == 0) size = fileSize;
					return readSamples(in, size, format, channels, rate, bits, blockAlign);
				} else {
					skip(in, size + (size & 1));
				}
			}
		}
	}

	private static AudioPcm readSamples(DataInputStream in, long size, int format,
										int channels, int rate, int bits, int blockAlign) throws IOException {
		boolean isFloat = format == WAVE_FLOAT;
		if (format != WAVE_PCM && !isFloat) {
			throw new DecodeException("compressed WAV (format " + format + "), export it as PCM");
		}
		if (channels < 1 || rate < 1000 || rate > 768000) throw new DecodeException("invalid WAV format");
		// Bytes per sample are rounded up, so 12 bits take 2 bytes and 24 bits take 3.
		int bytes = (bits + 7) / 8;
		if (isFloat ? (bytes != 4 && bytes != 8) : (bytes < 1 || bytes > 4)) {
			throw new DecodeException("unsupported WAV sample size: " + bits + " bits");
		}
		// The frame stride never falls below the packed sample size, even when blockAlign is zero
		// or too small.
		int frameBytes = Math.max(blockAlign, bytes * channels);
		long frames = size / frameBytes;
		// This is checked from the declared size before any sample is read.
		if (frames > (long) rate * MAX_SECONDS) throw new DecodeException("longer than 10 minutes");

		// Preallocation is capped at 4,194,304 frames so a large declared size does not reserve
		// memory up front. The lists still grow past that.
		FloatArrayList left = new FloatArrayList((int) Math.min(frames, 1 << 22));
		FloatArrayList right = new FloatArrayList((int) Math.min(frames, 1 << 22));
		byte[] frame = new byte[frameBytes];
		for (long f = 0; f < frames; f++) {
			try {
				in.readFully(frame);
			} catch (EOFException end) {
				break; // truncated file: keep what decoded
			}
			float l = sample(frame, 0, bytes, isFloat);
			left.add(l);
			// only the first two channels are used; mono is copied to both sides
			right.add(channels > 1 ? sample(frame, bytes, bytes, isFloat) : l);
		}
		return resample(left.toFloatArray(), right.toFloatArray(), rate);
	}

	private static float sample(byte[] b, int at, int bytes, boolean isFloat) {
		if (isFloat) {
			if (bytes == 4) return Float.intBitsToFloat(intLe(b, at, 4));
			long lo = intLe(b, at, 4) & 0xFFFFFFFFL;
			long hi = intLe(b, at + 4, 4) & 0xFFFFFFFFL;
			return (float) Double.longBitsToDouble(lo | (hi << 32));
		}
		return switch (bytes) {
			case 1 -> (float) ((b[at] & 0xFF) - 128) / 128.0f; // 8-bit PCM is unsigned
			// Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.
			case 2 -> (float) (short) intLe(b, at, 2) / 32768.0f;
			// Shifting up and then arithmetically down sign-extends bit 23. The bytes 00 00 80
			// give -8388608, which is -1.0.
			case 3 -> (float) (intLe(b, at, 3) << 8 >> 8) / 8388608.0f;
			default -> (float) intLe(b, at, 4) / 2147483648.0f;
		};
	}

	private static int intLe(byte[] b, int at, int bytes) {
		int v = 0;
		// The data is little-endian: the byte at at + bytes - 1 is shifted in first and ends up
		// most significant.
		for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
		return v;
	}

	private static String fourCc(DataInputStream in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, StandardCharsets.US_ASCII);
	}

	private static int readIntLe(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private static int readShortLe(DataInputStream in) throws IOException {
		// The mask makes 16-bit fields read as 0..65535.
		return Short.reverseBytes(in.readShort()) & 0xFFFF;
	}

	/** readFully loops, this loops over skip's habit of returning early. */
	private static void skip(DataInputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			// skip may return 0 before end of file, so a single read tells end of file apart from
			// a stall and still makes progress.
			if (skipped <= 0) {
				if (in.read() < 0) throw new EOFException();
				skipped = 1;
			}
			count -= skipped;
		}
	}

	/** Linear resampling to the export rate; near-equal rates pass the arrays
	 * through untouched. Downsampling averages the covered source frames. */
	static AudioPcm resample(float[] left, float[] right, float rate) {
		// Within half a hertz of 48 kHz the input arrays are returned as they are.
		if (Math.abs(rate - AudioPcm.RATE) < 0.5f) return new AudioPcm(left, right);
		int frames = left.length;
		// At 44.1 kHz the step is 0.91875, so 44100 source frames become 48000 output frames.
		double step = rate / AudioPcm.RATE;
		int out = (int) Math.floor(frames / step);
		float[] l = new float[out];
		float[] r = new float[out];
		if (step <= 1.0) {
			// upsampling: straight linear interpolation
			for (int i = 0; i < out; i++) {
				double pos = i * step;
				int a = (int) pos;
				// This is clamped so the last output frames interpolate toward the final source
				// frame instead of reading past it.
				int b = Math.min(frames - 1, a + 1);
				float t = (float) (pos - a);
				l[i] = left[a] + (left[b] - left[a]) * t;
				r[i] = right[a] + (right[b] - right[a]) * t;
			}
		} else {
			// downsampling: average every source frame the output frame spans
			for (int i = 0; i < out; i++) {
				int a = (int) (i * step);
				// At 96 kHz the step is 2, so output frame i averages source frames 2i and 2i+1. b
				// is at least a + 1, so the divisor is never zero.
				int b = Math.min(frames, Math.max(a + 1, (int) ((i + 1) * step)));
				float sl = 0, sr = 0;
				for (int j = a; j < b; j++) {
					sl += left[j];
					sr += right[j];
				}
				l[i] = sl / (b - a);
				r[i] = sr / (b - a);
			}
		}
		return new AudioPcm(l, r);
	}
}
