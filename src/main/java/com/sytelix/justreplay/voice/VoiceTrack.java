package com.sytelix.justreplay.voice;

import com.sytelix.justreplay.JustReplay;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * The voice chat track of a replay. The frames are stored as they arrive.
 *
 * <p>Layout: a header (magic, version), then frames until the end of the stream:
 * <pre>
 *   frame    tick:int, type:byte, speaker:uuid(16), x:float, y:float, z:float, distance:float,
 *            codec:byte, length:ushort, data:byte[length]
 * </pre>
 * A position is {@code Float.NaN} when it could not be resolved while recording.
 *
 * <p>The track is loaded in memory in full, sorted by tick.
 */
public final class VoiceTrack {
	public static final String FILE = "voice.bin.gz";
	public static final int MAGIC = 0x4A525643; // "JRVC"
	public static final int VERSION = 1;

	public static final int SAMPLE_RATE = 48000;
	/**
	 * Dividing first keeps it exact: 48 × 20 = 960 samples.
	 */
	public static final int FRAME_SAMPLES = SAMPLE_RATE / 1000 * 20; // 20 ms

	/** The source follows an entity. */
	public static final byte ENTITY = 0;
	/**
	 * Positional at its stored position; not placed at an entity.
	 */
	public static final byte LOCATIONAL = 1;
	/**
	 * The only type that is not positional.
	 */
	public static final byte STATIC = 2;
	/** The local microphone, as sent to the server. */
	public static final byte MICROPHONE = 3;

	/**
	 * These codec values are stored in files, so existing tracks depend on them.
	 */
	public static final byte CODEC_PCM = 0;
	public static final byte CODEC_OPUS = 1;

	/** One source of voice and how it sounds. */
	public record Speaker(UUID uuid, byte type) {
		public boolean positional() {
			return type != STATIC;
		}

		/** Whether this speaker is placed at an entity: a followed entity or the local player. */
		public boolean followsEntity() {
			return type == ENTITY || type == MICROPHONE;
		}
	}

	/**
	 * One frame of voice.
	 * @param x,y,z the position of the source, or {@code Float.NaN} when it is unknown
	 * @param distance how far this voice can be heard (blocks)
	 * @param data opus or little-endian pcm16, depending on {@code codec}
	 */
	public record Frame(int tick, int speaker, float x, float y, float z, float distance,
		byte codec, byte[] data) {
		public boolean hasPosition() {
			return !(Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z));
		}
	}

	private final List<Speaker> speakers;
	private final List<Frame> frames;

	private VoiceTrack(List<Speaker> speakers, List<Frame> frames) {
		this.speakers = speakers;
		this.frames = frames;
	}

	public List<Speaker> speakers() {
		return speakers;
	}

	public List<Frame> frames() {
		return frames;
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	/** First frame that must only be heard strictly after this tick. */
	public int firstAfter(int tick) {
		// Upper-bound binary search over frames sorted by tick; returns frames.size() when none is
		// later. Ticks [1, 2, 2, 5] with tick 2 give 3.
		int low = 0;
		int high = frames.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint from overflowing.
			int mid = (low + high) >>> 1;
			if (frames.get(mid).tick() <= tick) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	public static VoiceTrack read(Path dir) {
		Path file = dir.resolve(FILE);
		// A missing file, a wrong magic or a newer version gives null, not an empty track.
		if (!Files.exists(file)) return null;

		List<Speaker> speakers = new ArrayList<>();
		Map<Speaker, Integer> index = new HashMap<>();
		List<Frame> frames = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
			new GZIPInputStream(Files.newInputStream(file), 65536), 65536))) {
			if (in.readInt() != MAGIC) {
				JustReplay.LOGGER.warn("Ignoring {}: not a voice track", file);
				return null;
			}
			int version = in.readInt();
			// Versions up to VERSION are read with this same layout.
			if (version > VERSION) {
				JustReplay.LOGGER.warn("Ignoring {}: made by a newer version (format {})", file, version);
				return null;
			}
			while (true) {
				int tick;
				try {
					// Only an end of stream at a frame boundary ends cleanly. One inside a frame
					// throws from a later read and lands in the damage handler.
					tick = in.readInt();
				} catch (EOFException end) {
					break;
				}
				byte type = in.readByte();
				UUID uuid = new UUID(in.readLong(), in.readLong());
				float x = in.readFloat();
				float y = in.readFloat();
				float z = in.readFloat();
				float distance = in.readFloat();
				byte codec = in.readByte();
				int length = in.readUnsignedShort();
				byte[] data = new byte[length];
				in.readFully(data);

				// A speaker is a uuid plus a type, so one uuid heard as an entity and as a
				// microphone gives two speakers. Ids follow the order of first appearance.
				Speaker speaker = new Speaker(uuid, type);
				Integer id = index.get(speaker);
				if (id == null) {
					id = speakers.size();
					speakers.add(speaker);
					index.put(speaker, id);
				}
				frames.add(new Frame(tick, id, x, y, z, distance, codec, data));
			}
		} catch (IOException damaged) {
			// the recording stopped mid-frame: what was fully written is still good
			JustReplay.LOGGER.warn("Voice track {} is damaged ({}), keeping {} frames",
				file, damaged.toString(), frames.size());
		}
		// The sort is stable, so frames on the same tick keep their file order. It also runs for
		// damaged tracks.
		frames.sort(Comparator.comparingInt(Frame::tick));
		return new VoiceTrack(speakers, frames);
	}

	/**
	 * Decodes a frame back to 16-bit mono pcm. {@code decoder} is only used — and required — for
	 * frames encoded in opus; returns null when this frame cannot be read with the provided
	 * decoder.
	 */
	public static short[] decode(Frame frame, VoiceBridge.Codec decoder) {
		byte[] data = frame.data();
		if (frame.codec() == CODEC_PCM) {
			// An odd trailing byte is ignored. Low byte first: 0x34, 0x12 give 0x1234.
			short[] pcm = new short[data.length / 2];
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = (short) ((data[i * 2] & 0xFF) | (data[i * 2 + 1] << 8));
			}
			return pcm;
		}
		// Unknown codecs, and opus frames without a decoder, give null.
		if (frame.codec() == CODEC_OPUS && decoder != null) {
			try {
				return decoder.decode(data);
			} catch (Throwable t) {
				return null; // opus missing or broken: the frame is not played
			}
		}
		return null;
	}

	/** Raw, lossless fallback, used when a frame cannot be encoded in opus. */
	static byte[] encodePcm(short[] pcm) {
		byte[] data = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			// Low byte first; the casts keep only 8 bits.
			data[i * 2] = (byte) pcm[i];
			data[i * 2 + 1] = (byte) (pcm[i] >> 8);
		}
		return data;
	}
}
