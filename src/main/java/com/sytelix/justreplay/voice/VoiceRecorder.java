package com.sytelix.justreplay.voice;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.format.ReplayBuffer;
import com.sytelix.justreplay.format.SegmentedStream;
import com.sytelix.justreplay.record.Recorder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Captures voice chat frames and stores them next to the replay and in the replay buffer.
 *
 * <p>Incoming frames are copied and queued; the client tick resolves their positions against the
 * world and hands them to a dedicated thread, which encodes them and writes the file.
 */
public final class VoiceRecorder {
	/** Pending frames above this count are dropped, so that a stalled writer cannot eat the heap. */
	private static final int MAX_QUEUED = 2000;

	/** Flush period, in recording ticks. */
	private static final int FLUSH_TICKS = 600;

	/** A frame waiting to be resolved against the world on the client tick. */
	private record Pending(int tick, byte type, UUID uuid, double x, double y, double z,
		float distance, short[] pcm) {}

	/**
	 * Counts the queued frames separately, because the size() of a ConcurrentLinkedQueue walks the
	 * whole queue.
	 */
	private static final ConcurrentLinkedQueue<Pending> QUEUE = new ConcurrentLinkedQueue<>();
	private static final AtomicInteger QUEUED = new AtomicInteger();

	/**
	 * The single writer, tied to one capture; it is replaced when a different capture shows up.
	 */
	private static VoiceRecorder current;

	private final Recorder capture;
	private final ExecutorService executor;

	/** Last known entity of every speaker, cached on the client tick. */
	private final Map<UUID, Entity> entities = new HashMap<>();
	/** One stateful encoder per speaker; null when none could be created. */
	private final Map<String, VoiceBridge.Codec> encoders = new HashMap<>();

	// ---- writer thread only ----
	private Recorder.Recording fileOwner;
	private Recorder.Recording closedOwner;
	private DataOutputStream out;
	private int lastFlushTick;
	private boolean failed;

	private VoiceRecorder(Recorder capture) {
		this.capture = capture;
		// A daemon thread, so a writer left running never keeps the JVM alive.
		this.executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "JustReplay voice writer");
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		});
	}

	/** A voice frame is ready to be stored. */
	public static void onVoice(byte type, UUID uuid, double x, double y, double z, float distance,
		short[] pcm) {
		Recorder capture = Recorder.capturing();
		// Frames arriving while nothing is capturing, with no speaker, or with no samples are
		// dropped.
		if (capture == null || uuid == null || pcm == null || pcm.length == 0) return;
		// The check and the increment are separate steps, so concurrent callers can push the count
		// a little past MAX_QUEUED; the cap is approximate.
		if (QUEUED.get() > MAX_QUEUED) return;
		if (!JRConfig.CAPTURE_VOICE_CHAT.get()) return;
		QUEUED.incrementAndGet();
		// copied, since the caller may reuse the array
		QUEUE.add(new Pending(capture.captureTick(), type, uuid, x, y, z, distance, pcm.clone()));
	}

	/** A microphone frame of the local player. */
	public static void onMicrophone(float distance, short[] pcm) {
		Recorder capture = Recorder.capturing();
		if (capture == null || capture.actorUuid() == null) return;
		onVoice(VoiceTrack.MICROPHONE, capture.actorUuid(), Double.NaN, Double.NaN, Double.NaN, distance, pcm);
	}

	/**
	 * Runs on every client tick while recording: resolves the pending frames against the world and
	 * stores them.
	 */
	public static void clientTick(Minecraft mc, Recorder capture) {
		// With nothing queued, no writer is created and nothing is submitted.
		if (QUEUE.isEmpty()) return;

		VoiceRecorder voice = current;
		// The writer is created on the first tick that has frames. A writer from another capture
		// is shut down first, which closes its file.
		if (voice == null || voice.capture != capture) {
			if (voice != null) voice.shutdown();
			voice = current = new VoiceRecorder(capture);
		}

		List<Pending> batch = new ArrayList<>();
		Pending pending;
		while ((pending = QUEUE.poll()) != null) {
			QUEUED.decrementAndGet();
			// Positions are resolved here, on the client thread, because they read the world; the
			// entities map is only touched from this thread.
			batch.add(voice.place(mc, pending));
		}

		Recorder.Recording recording = capture.recording();
		ReplayBuffer buffer = capture.buffer();
		// With neither a recording nor a buffer, the drained batch is discarded.
		if (recording == null && buffer == null) return;

		// Recording and buffer are taken now, so the batch goes where the capture pointed on this
		// tick, even if that changes before the writer runs.
		VoiceRecorder target = voice;
		target.submit(() -> target.writeBatch(batch, recording, buffer));
	}

	/** Runs when a recording stops: waits until its voice track is closed. */
	public static void onRecordingStopped(Minecraft mc, Recorder capture, Recorder.Recording recording) {
		VoiceRecorder voice = current;
		if (voice == null || voice.capture != capture) return;

		// flush whatever arrived before the stop into this recording
		clientTick(mc, capture);

		// The executor has a single thread, so the close runs after the batch that clientTick just
		// submitted. This is null once the writer is shut down.
		Future<?> closed = voice.submit(() -> voice.closeFile(recording));
		if (closed != null) {
			try {
				// The wait is bounded; on timeout the close still runs later on the writer thread.
				closed.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				JustReplay.LOGGER.warn("Voice track of {} not completed in time: {}", recording.dir(), e.toString());
			}
		}
	}

	/** Runs when the client stops capturing entirely: drops what is pending, for good. */
	public static void onCaptureEnded(Recorder capture) {
		QUEUE.clear();
		QUEUED.set(0);
		VoiceRecorder voice = current;
		if (voice != null && voice.capture == capture) {
			current = null;
			voice.shutdown();
		}
	}

	/**
	 * After shutdown this returns null instead of throwing.
	 */
	private Future<?> submit(Runnable task) {
		try {
			return executor.submit(task);
		} catch (RejectedExecutionException closed) {
			return null;
		}
	}

	/**
	 * Fills in the position of the sources that follow an entity or the microphone, based on the
	 * current location of that entity or of the local player.
	 */
	private Pending place(Minecraft mc, Pending p) {
		// Other types, and frames whose source cannot be found, keep their received coordinates.
		// Microphone frames arrive with NaN.
		double x = p.x(), y = p.y(), z = p.z();
		if (p.type() == VoiceTrack.MICROPHONE) {
			LocalPlayer player = mc.player;
			if (player == null) return p;
			x = player.getX();
			y = player.getEyeY();
			z = player.getZ();
		} else if (p.type() == VoiceTrack.ENTITY) {
			Entity entity = findEntity(mc.level, p.uuid());
			if (entity == null) return p;
			x = entity.getX();
			y = entity.getEyeY();
			z = entity.getZ();
		} else {
			return p;
		}
		return new Pending(p.tick(), p.type(), p.uuid(), x, y, z, p.distance(), p.pcm());
	}

	private Entity findEntity(ClientLevel level, UUID uuid) {
		if (level == null) return null;
		Entity cached = entities.get(uuid);
		// A cached entity is reused only while it is not removed and still in this level.
		// Otherwise players are searched first, then every rendered entity in turn.
		if (cached != null && !cached.isRemoved() && cached.level() == level) return cached;
		Entity found = level.getPlayerByUUID(uuid);
		if (found == null) {
			for (Entity entity : level.entitiesForRendering()) {
				if (uuid.equals(entity.getUUID())) {
					found = entity;
					break;
				}
			}
		}
		if (found != null) {
			entities.put(uuid, found);
		} else {
			entities.remove(uuid);
		}
		return found;
	}

	private void writeBatch(List<Pending> batch, Recorder.Recording recording, ReplayBuffer buffer) {
		for (Pending p : batch) {
			// Encoders keep state per speaker, so frames must reach them in order, on the writer
			// thread only.
			byte[] body = encode(p);
			if (body == null) continue;
			// frames from before the recording started are left out of its file
			if (recording != null && p.tick() >= recording.startTick()) {
				writeFile(recording, p.tick() - recording.startTick(), body);
			}
			if (buffer != null) buffer.writeVoice(p.tick(), body);
		}
	}

	/** A frame is stored as opus when possible, as raw pcm otherwise; null if it is too large. */
	private byte[] encode(Pending p) {
		byte codec = VoiceTrack.CODEC_PCM;
		byte[] data = null;
		// Only frames of exactly FRAME_SAMPLES go through opus; every other length is stored as
		// pcm.
		if (p.pcm().length == VoiceTrack.FRAME_SAMPLES) {
			String key = p.type() + ":" + p.uuid();
			VoiceBridge.Codec encoder = encoders.get(key);
			// A null from newEncoder is stored too, so a failed creation is not retried for that
			// speaker.
			if (encoder == null && !encoders.containsKey(key)) {
				encoder = VoiceBridge.newEncoder();
				encoders.put(key, encoder);
			}
			if (encoder != null) {
				try {
					data = encoder.encode(p.pcm());
					codec = VoiceTrack.CODEC_OPUS;
				} catch (Throwable t) {
					data = null; // native method missing or failing: raw pcm it is
				}
			}
		}
		// Opus output too long for the length field also falls back to pcm.
		if (data == null || data.length > 0xFFFF) {
			data = VoiceTrack.encodePcm(p.pcm());
			codec = VoiceTrack.CODEC_PCM;
		}
		// pcm takes 2 bytes per sample, so frames over 32767 samples are dropped.
		if (data.length > 0xFFFF) return null; // too large for the length field

		ByteArrayOutputStream bytes = new ByteArrayOutputStream(40 + data.length);
		try (DataOutputStream body = new DataOutputStream(bytes)) {
			// Field order must match VoiceTrack.read. The leading tick is not part of the body;
			// writeFile writes it.
			body.writeByte(p.type());
			body.writeLong(p.uuid().getMostSignificantBits());
			body.writeLong(p.uuid().getLeastSignificantBits());
			body.writeFloat((float) p.x());
			body.writeFloat((float) p.y());
			body.writeFloat((float) p.z());
			body.writeFloat(p.distance());
			body.writeByte(codec);
			body.writeShort(data.length);
			body.write(data);
		} catch (IOException impossible) {
			return null;
		}
		return bytes.toByteArray();
	}

	// ---- writer thread ----

	private void writeFile(Recorder.Recording recording, int tick, byte[] body) {
		// never reopen the file of a recording that was already closed
		if (recording == closedOwner) return;
		// Only one file is open at a time. Switching recordings closes the previous file and
		// clears the failure flag, so an earlier failure does not block the new recording.
		if (fileOwner != recording) {
			closeFile(fileOwner);
			fileOwner = recording;
			failed = false;
			lastFlushTick = 0;
			try {
				Path file = recording.dir().resolve(VoiceTrack.FILE);
				// Files.newOutputStream truncates an existing file, which is why a closed
				// recording is never reopened.
				out = new DataOutputStream(new BufferedOutputStream(SegmentedStream.gzip(
					Files.newOutputStream(file), 65536, true, 6), 65536));
				out.writeInt(VoiceTrack.MAGIC);
				out.writeInt(VoiceTrack.VERSION);
				JustReplay.LOGGER.info("Recording voice chat into {}", file);
			} catch (IOException e) {
				failed = true;
				out = null;
				JustReplay.LOGGER.error("Cannot record voice chat", e);
			}
		}
		// After a failure, this recording's remaining frames are skipped.
		if (failed || out == null) return;

		try {
			out.writeInt(tick);
			out.write(body);
			// Flushes at most every 600 relative ticks: the first at tick 600, then 1200, and so
			// on.
			if (tick - lastFlushTick >= FLUSH_TICKS) {
				lastFlushTick = tick;
				out.flush(); // hands the bytes to the disk so they survive a crash
			}
		} catch (IOException e) {
			failed = true;
			JustReplay.LOGGER.error("Failed to write voice chat data", e);
		}
	}

	private void closeFile(Recorder.Recording recording) {
		if (recording == null) return;
		// Only the last closed recording is remembered. It is set even when that recording never
		// had a file, so late frames for it open none.
		closedOwner = recording;
		if (fileOwner != recording) return;
		fileOwner = null;
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				JustReplay.LOGGER.error("Failed to close the voice track", e);
			}
			out = null;
		}
	}

	private void shutdown() {
		// The cleanup is queued behind pending batches. The encoders are closed on the writer
		// thread because they are used there.
		submit(() -> {
			closeFile(fileOwner);
			for (VoiceBridge.Codec encoder : encoders.values()) {
				if (encoder != null) {
					try {
						encoder.close();
					} catch (Throwable ignored) {
					}
				}
			}
			encoders.clear();
		});
		executor.shutdown();
		try {
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that awaitTermination cleared.
			Thread.currentThread().interrupt();
		}
	}
}
