/*
 * Stores and loads per-tick checkpoint files in a replay directory: write lays out records in the
 * same tick, length, bytes framing that PacketStream.readRecords parses, list recovers the saved
 * ticks from file names, and read decodes one tick's file back into packets.
 */
package com.sytelix.justreplay.format;

import com.sytelix.justreplay.JustReplay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Packet snapshots saved per tick in a replay directory.
 *
 * <p>Each checkpoint file is {@code checkpoints/<tick>.bin.gz}: a gzip stream of {@code tick, length, bytes} records, written to a temporary file first and then moved into place.</p>
 */
public final class Checkpoints {

    public static final String FOLDER = "checkpoints";

    /**
     * Matches only finished files; a leftover 12.bin.gz.tmp does not match and is not listed.
     */
    private static final Pattern NAME = Pattern.compile("(\\d+)\\.bin\\.gz");

    private Checkpoints() {}

    /** The checkpoint ticks saved in a replay directory, ascending. */
    public static int[] list(final Path dir) {
        final Path folder = dir.resolve(FOLDER);
        // No checkpoints folder yet means no checkpoints, not an error.
        if(!Files.isDirectory(folder)) {
            return new int[0];
        }
        final List<Integer> ticks = new ArrayList<>();
        try(Stream<Path> files = Files.list(folder)) {
            files.forEach(file -> {
                final Matcher m = NAME.matcher(file.getFileName().toString());
                if(m.matches()) {
                    try {
                        // Digits too long for an int, such as 99999999999.bin.gz, are skipped.
                        ticks.add(Integer.parseInt(m.group(1)));
                    }catch (final NumberFormatException ignored) {}
                }
            });
        }catch (final IOException e) {
            // A listing failure is logged, and whatever ticks were collected are still returned.
            JustReplay.LOGGER.warn("Cannot list the checkpoints of {}", dir, e);
        }
        // Sorted here because the order of a directory listing is unspecified.
        return ticks.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    public static void write(final Path dir, final int tick, final List<byte[]> records) throws IOException {
        final Path folder = dir.resolve(FOLDER);
        Files.createDirectories(folder);
        final Path file = folder.resolve(tick + ".bin.gz");
        final Path tmp = folder.resolve(tick + ".bin.gz.tmp");
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(SegmentedStream.gzip(Files.newOutputStream(tmp), 65536, false, SegmentedStream.MAX_LEVEL), 65536))) {
            for(final byte[] data : records) {
                // Every record repeats the checkpoint tick, since the reader expects a tick before
                // each length.
                out.writeInt(tick);
                out.writeInt(data.length);
                out.write(data);
            }
        }
        // Moving the closed temp file into place means a reader never sees a half-written
        // checkpoint; if writing throws first, the previous file stays untouched.
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }catch (final AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static List<RecordedPacket> read(final Path dir, final int tick) throws IOException {
        final List<RecordedPacket> packets = new ArrayList<>();
        final Path file = dir.resolve(FOLDER).resolve(tick + ".bin.gz");
        // A missing file reaches the caller as an IOException, and record lengths over 64 MiB are
        // rejected by readRecords.
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file), 65536), 65536))) {
            PacketStream.readRecords(in, packets);
        }
        return packets;
    }

}
