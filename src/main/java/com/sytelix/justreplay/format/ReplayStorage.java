/*
 * Resolves the replay and export folders under the game directory, lists the replay folders that
 * hold a packet stream, and reads and writes their meta and project documents with Gson. JSON
 * writes go to a uniquely named temporary file that is then moved over the target. Reads fall back
 * to defaults: a missing or unparsable meta becomes a fresh one named after its folder, and an
 * unparsable project file is moved aside before a new project is returned. readStream decodes the
 * gzip stream as repeated records of tick, length and bytes.
 */
package com.sytelix.justreplay.format;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.platform.Platform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Manages the replay directory, its layout, and its Gson documents. */
public final class ReplayStorage {

    /**
     * list treats a folder as a replay only when this file exists in it.
     */
    public static final String STREAM = "stream.bin.gz";
    public static final String META = "meta.json";
    public static final String PROJECT = "project.json";

    /**
     * Shared by every document; HTML escaping is off so characters such as < or = stay literal in
     * the written JSON.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private ReplayStorage() {
    }

    public static Path root() {
        return ensure(Platform.get().gameDir().resolve("justreplay").resolve("replays"));
    }

    public static Path exportRoot() {
        return ensure(Platform.get().gameDir().resolve("justreplay").resolve("exports"));
    }

    /**
     * Creation failures are only logged and the path is still returned, so callers fail later on
     * their own file operations instead.
     */
    private static Path ensure(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            JustReplay.LOGGER.error("Cannot create folder {}", dir, e);
        }
        return dir;
    }

    /** A replay as shown by the browser. */
    public record Entry(Path dir, ReplayMeta meta, long sizeBytes) {
    }

    public static List<Entry> list() {
        var result = new ArrayList<Entry>();
        try (var dirs = Files.list(root())) {
            dirs.filter(Files::isDirectory).forEach(dir -> {
                // Skip save staging folders, partially written by definition.
                if (dir.getFileName().toString().endsWith(".tmp")) return;
                if (!Files.exists(dir.resolve(STREAM))) return;
                long size = 0;
                try {
                    // Only the stream file is counted; an unreadable size stays 0 and the entry is
                    // still listed.
                    size = Files.size(dir.resolve(STREAM));
                } catch (IOException ignored) {
                }
                result.add(new Entry(dir, readMeta(dir), size));
            });
        } catch (IOException e) {
            JustReplay.LOGGER.error("Cannot list replays", e);
        }
        // Newest first; a folder whose meta fell back to defaults has startedAt 0 and so sorts
        // after all dated replays.
        result.sort(Comparator.comparingLong((Entry entry) -> entry.meta().startedAt).reversed());
        return result;
    }

    public static ReplayMeta readMeta(Path dir) {
        // readJson returns null both for a missing file and for one that fails to parse.
        ReplayMeta meta = readJson(dir.resolve(META), ReplayMeta.class);
        if (meta == null) {
            meta = new ReplayMeta();
            meta.name = dir.getFileName().toString();
        }
        return meta;
    }

    public static void writeMeta(Path dir, ReplayMeta meta) {
        writeJson(dir.resolve(META), meta);
    }

    /** Most recent unreadable project file moved aside by readProject. */
    public static volatile Path lastProjectBackup;

    public static ReplayProject readProject(Path dir) {
        Path file = dir.resolve(PROJECT);
        ReplayProject project = readJson(file, ReplayProject.class);
        // The exists check separates a project that was never saved, which is normal, from one
        // that is unreadable.
        if (project == null && Files.exists(file)) {
            // The file exists but does not parse: move it aside so a later save cannot
            // overwrite it with an empty project.
            Path bad = file.resolveSibling(PROJECT + ".bad-" + System.currentTimeMillis());
            try {
                Files.move(file, bad, StandardCopyOption.REPLACE_EXISTING);
                lastProjectBackup = bad;
                JustReplay.LOGGER.warn("Unreadable {} moved to {}", file, bad);
            } catch (IOException e) {
                JustReplay.LOGGER.error("Cannot move the unreadable {} aside", file, e);
            }
        }
        if (project == null) project = new ReplayProject();
        // Runs on loaded and freshly created projects alike.
        project.normalize();
        return project;
    }

    public static void writeProject(Path dir, ReplayProject project) {
        writeJson(dir.resolve(PROJECT), project);
    }

    /** Loads the whole packet stream. */
    public static List<RecordedPacket> readStream(Path dir) throws IOException {
        var packets = new ArrayList<RecordedPacket>();
        try {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new GZIPInputStream(Files.newInputStream(dir.resolve(STREAM)), 64 * 1024), 64 * 1024))) {
                while (true) {
                    int tick;
                    try {
                        // End of data at a record boundary is the normal end of the stream;
                        // running out inside a length or body throws instead and reaches the
                        // damaged-stream handling below.
                        tick = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    int length = in.readInt();
                    // 64 * 1024 * 1024 is 67,108,864 bytes; the check stops a corrupt length from
                    // allocating a huge or negative array.
                    if (length < 0 || length > 64 * 1024 * 1024) {
                        throw new IOException("Corrupted packet length " + length);
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    packets.add(new RecordedPacket(tick, data));
                }
            }
        } catch (IOException e) {
            // A damaged or truncated stream keeps everything read so far rather than
            // rejecting the whole replay.
            if (packets.isEmpty()) throw e;
            JustReplay.LOGGER.warn("Replay stream in {} is damaged ({}), keeping {} packets", dir, e.toString(), packets.size());
        }
        return packets;
    }

    private static <T> T readJson(Path file, Class<T> type) {
        if (!Files.exists(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which the callers treat like a missing one.
            return GSON.fromJson(reader, type);
        } catch (Exception e) {
            JustReplay.LOGGER.error("Cannot read {}", file, e);
            return null;
        }
    }

    private static void writeJson(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            // Unique temporary name so concurrent writers of the same file do not collide.
            Path tmp = file.resolveSibling(file.getFileName() + "."
                    + Long.toHexString(System.nanoTime()) + "-" + Thread.currentThread().getId() + ".tmp");
            try {
                try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    GSON.toJson(value, writer);
                }
                try {
                    // ATOMIC_MOVE replaces the target in one step; where the file system cannot do
                    // that, a plain replacing move is used.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failed write or move it removes the partial file.
                Files.deleteIfExists(tmp);
            }
        } catch (IOException e) {
            // Write failures are only logged, so callers get no signal that the document was not
            // saved.
            JustReplay.LOGGER.error("Cannot write {}", file, e);
        }
    }

    /** Recursively removes a replay directory. */
    public static void deleteRecursively(Path dir) throws IOException {
        // A missing folder is a no-op rather than an error.
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // A path sorts before its children, so the reversed order deletes files and subfolders
            // before the folder that contains them; toList collects the walk before any deletion
            // starts.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
