package com.sytelix.justreplay.editor.audio;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.util.Util;

/**
 * The audio library: lists {@code justreplay/audio/} in the game directory,
 * decodes files off the calling thread, and keeps a byte-budgeted LRU of decoded
 * {@link AudioPcm} keyed by file name and checked against size + mtime (a file
 * replaced on disk is re-decoded, never served stale).
 *
 * <p>Reads are non-blocking: {@link #state} reports where a file is in its
 * lifecycle and {@link #get} returns the decoded result (or {@code null}). Decodes
 * run on the vanilla background executor; a failure is kept so the editor can
 * show why.
 */
public final class AudioLibrary {

	/** Byte budget for decoded audio kept in the cache (320 MiB). */
	public static final long MEMORY_LIMIT = 320L * 1024 * 1024;
	/** How often a cache hit re-stats its file. */
	private static final long RECHECK_MS = 2000L;

	public enum State { MISSING, LOADING, READY, FAILED }

	private static final class Entry {
		/**
		 * This holds the file size and modification millis joined by "@". A change in either one
		 * replaces the entry.
		 */
		final String stamp;
		final CompletableFuture<AudioPcm> future;
		/**
		 * This is refreshed on every entry() hit, and trim evicts the smallest value first.
		 */
		long usedAt;
		/** When {@link #stamp} was last verified against the file — re-checked on
		 * a short interval so editing a clip does not stat the folder per read. */
		long checkedAt;

		Entry(String stamp, CompletableFuture<AudioPcm> future) {
			this.stamp = stamp;
			this.future = future;
			this.usedAt = System.currentTimeMillis();
			this.checkedAt = this.usedAt;
		}
	}

	/** Entries by file name; guarded by the class lock. */
	private static final Map<String, Entry> CACHE = new HashMap<>();

	private AudioLibrary() {}

	/** The library folder (created on first touch). */
	public static Path folder() {
		Path dir = Platform.get().gameDir().resolve("justreplay").resolve("audio");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			JustReplay.LOGGER.error("Cannot create folder {}", dir, e);
		}
		return dir;
	}

	/** The library's decodable files, a-z. */
	public static List<String> list() {
		return listMatching(true);
	}

	/** Files of a known but not directly decodable format (MP3, FLAC, …), a-z. */
	public static List<String> unsupported() {
		return listMatching(false);
	}

	private static List<String> listMatching(boolean supported) {
		List<String> files = new ArrayList<>();
		try (Stream<Path> stream = Files.list(folder())) {
			stream.filter(Files::isRegularFile)
					.map(p -> p.getFileName().toString())
					.filter(n -> supported ? AudioDecoder.isSupported(n) : AudioDecoder.isConvertible(n))
					.forEach(files::add);
		} catch (IOException e) {
			JustReplay.LOGGER.warn("Cannot list the audio folder: {}", e.toString());
		}
		files.sort(String.CASE_INSENSITIVE_ORDER);
		return files;
	}

	/** Resolves a registered file name to its path inside the library, rejecting
	 * anything that would escape it. */
	public static Path resolve(String file) {
		// Only a bare file name is accepted, so the result is always a direct child of the library
		// folder.
		if (file == null || file.isBlank() || file.contains("/") || file.contains("\\")
				|| file.contains("..") || file.contains(":")) {
			return null;
		}
		return folder().resolve(file);
	}

	private static String stamp(Path path) {
		try {
			BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
			return attributes.size() + "@" + attributes.lastModifiedTime().toMillis();
		} catch (IOException e) {
			// Null means the file cannot be stat'ed, and entry() treats that as the file being
			// gone.
			return null;
		}
	}

	/** Starts (or joins) the decode of {@code file}; safe to call every frame. */
	public static synchronized CompletableFuture<AudioPcm> load(String file) {
		Entry entry = entry(file);
		// A missing file gets a fresh failed future on each call, and nothing is cached for it.
		return entry == null ? CompletableFuture.failedFuture(new AudioDecoder.DecodeException("file not found"))
				: entry.future;
	}

	/** The cache entry for {@code file}, replacing a stale one when the file on
	 * disk changed. Returns null when the file is gone. */
	private static Entry entry(String file) {
		long now = System.currentTimeMillis();
		Entry entry = CACHE.get(file);
		// re-stat at most every RECHECK_MS so an external edit is picked up without
		// a disk read per render frame
		if (entry != null && now - entry.checkedAt < RECHECK_MS) {
			entry.usedAt = now;
			return entry;
		}

		Path path = resolve(file);
		String stamp = path == null ? null : stamp(path);
		if (stamp == null) {
			// A vanished file loses its entry, including any decoded samples and failure message.
			CACHE.remove(file);
			return null;
		}
		if (entry != null && entry.stamp.equals(stamp)) {
			entry.checkedAt = now;
			entry.usedAt = now;
			return entry;
		}
		// A changed stamp starts a new decode, and the new entry replaces the old one in the map.
		CompletableFuture<AudioPcm> future = CompletableFuture.supplyAsync(() -> {
			try {
				long started = System.nanoTime();
				AudioPcm pcm = AudioDecoder.decode(path);
				JustReplay.LOGGER.info("Audio {} decoded: {} s in {} ms",
						file, String.format(Locale.ROOT, "%.1f", pcm.lengthTicks() / 20.0),
						(System.nanoTime() - started) / 1_000_000L);
				return pcm;
			} catch (Exception e) {
				JustReplay.LOGGER.warn("Cannot decode audio {}: {}", file, e.getMessage());
				// The wrap keeps the original exception as the cause that error() reports.
				throw new CompletionException(e);
			}
		}, Util.backgroundExecutor());
		entry = new Entry(stamp, future);
		CACHE.put(file, entry);
		// thenRun fires only on success, so trim runs after each successful decode, possibly on
		// the decoding thread, and it takes the class lock.
		future.thenRun(AudioLibrary::trim);
		return entry;
	}

	/** The decoded samples, or null while loading, failed, or missing. Touches LRU. */
	public static synchronized AudioPcm get(String file) {
		Entry entry = entry(file);
		return entry == null ? null : decoded(entry);
	}

	private static AudioPcm decoded(Entry entry) {
		// This check comes first so getNow is never reached for a failed decode.
		if (!entry.future.isDone() || entry.future.isCompletedExceptionally()) return null;
		return entry.future.getNow(null);
	}

	/**
	 * The decoded samples, blocking until the decode finishes (the decode itself is
	 * started and cached by {@link #load}); null on decode failure.
	 */
	public static AudioPcm getBlocking(String file) {
		// load takes the class lock but join runs outside it, so a long decode does not hold up
		// other callers of this class.
		CompletableFuture<AudioPcm> future = load(file);
		try {
			return future.join();
		} catch (Exception e) {
			return null;
		}
	}

	/** Where {@code file} is in its lifecycle. */
	public static synchronized State state(String file) {
		Entry entry = entry(file);
		if (entry == null) return State.MISSING;
		if (!entry.future.isDone()) return State.LOADING;
		return entry.future.isCompletedExceptionally() ? State.FAILED : State.READY;
	}

	/** The failure message for {@code file}, or null when it did not fail. */
	public static synchronized String error(String file) {
		// This reads the map directly rather than through entry(), so it neither re-stats the
		// file, touches the LRU order, nor starts a decode.
		Entry entry = CACHE.get(file);
		// With no entry, an existing file reports no error, while a missing file or a rejected
		// name reports "file not found".
		if (entry == null) return resolve(file) != null && stamp(resolve(file)) != null ? null : "file not found";
		if (!entry.future.isCompletedExceptionally()) return null;
		try {
			entry.future.join();
			return null;
		} catch (CompletionException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			return cause.getMessage() != null ? cause.getMessage() : cause.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** Drops least-recently-used decodes until the cache fits the budget. Failed
	 * entries cost nothing and are kept (their message stays available). */
	private static synchronized void trim() {
		long total = 0;
		for (Entry entry : CACHE.values()) {
			AudioPcm pcm = decoded(entry);
			total += pcm == null ? 0 : pcm.bytes();
		}
		// Only finished, successful decodes are counted and can be evicted. Entries still loading,
		// or failed, are neither counted nor dropped.
		while (total > MEMORY_LIMIT) {
			String oldest = null;
			long oldestAt = Long.MAX_VALUE;
			for (Map.Entry<String, Entry> e : CACHE.entrySet()) {
				if (e.getValue().usedAt < oldestAt && decoded(e.getValue()) != null) {
					oldest = e.getKey();
					oldestAt = e.getValue().usedAt;
				}
			}
			// This is reached only when no decoded entry remains, which keeps the loop from
			// spinning.
			if (oldest == null) break;
			AudioPcm dropped = decoded(CACHE.remove(oldest));
			total -= dropped.bytes();
			JustReplay.LOGGER.debug("Audio cache full, dropped {}", oldest);
		}
	}
}
