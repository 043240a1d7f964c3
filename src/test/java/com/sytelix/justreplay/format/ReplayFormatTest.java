/*
 * Exercises the replay file format end to end. It covers the segmented packet stream and its tick
 * index, checkpoint files, the background writer, folder listing and project recovery in
 * ReplayStorage, and the rolling ReplayBuffer that cuts a clip back to a checkpoint anchor. Tests
 * write through the real writers into temporary folders and read back through PacketStream,
 * ReplayStorage, Checkpoints and VoiceTrack. The buffer test relies on a fixed sequence of writes
 * and checkpoints whose arithmetic is traced at each assert.
 */
package com.sytelix.justreplay.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.editor.WorldSettings;
import com.sytelix.justreplay.voice.VoiceTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayFormatTest {

    /**
     * Three bytes per payload: the low byte of the tick, the next byte, and a fixed 7. This keeps
     * payloads distinct per tick, and data(-150) distinct from data(150).
     */
    private static byte[] data(int tick) {
        return new byte[] {(byte) tick, (byte) (tick >> 8), 7};
    }

    private static List<Integer> ticks(List<RecordedPacket> packets) {
        return packets.stream().map(RecordedPacket::tick).toList();
    }

    @Test
    void segmentsAreIndexedAndSeekedByTick(@TempDir Path dir) throws IOException {
        // Ticks 0 to 250 in steps of 5 give 51 packets. The repeated write at 250 makes 52, which
        // the readStream count at the end checks.
        try (SegmentedStream out = new SegmentedStream(dir.resolve(ReplayStorage.STREAM))) {
            for (int tick = 0; tick <= 250; tick += 5) {
                out.write(tick, data(tick));
            }
            out.write(250, data(250));
        }
        // Segments start at 0, 100 and 200: twelve bytes an entry (tick, offset).
        Path index = dir.resolve(SegmentedStream.INDEX);
        // 3 entries × 12 bytes = 36.
        assertEquals(36, Files.size(index));
        // A half-written trailing entry leaves the earlier ones usable.
        Files.write(index, new byte[6], StandardOpenOption.APPEND);

        PacketStream stream = PacketStream.open(dir);
        // 150 itself is skipped, so the next packet is 155.
        stream.seekToTick(150);
        assertEquals(155, stream.peek().tick(), "every packet at or before the tick is skipped");
        stream.seekToTick(195);
        assertEquals(200, stream.peek().tick(), "peek crosses into the next segment");
        stream.advance();
        assertEquals(205, stream.peek().tick());
        assertArrayEquals(data(205), stream.peek().data());
        assertEquals(250, stream.lastTick());
        // A tick before the first packet rewinds to the start of the stream.
        stream.seekToTick(-1);
        assertEquals(0, stream.peek().tick());

        // The gzip members read back as one stream too.
        assertEquals(52, ReplayStorage.readStream(dir).size());
    }

    @Test
    void truncatedStreamKeepsItsHeadAndForeignFileIsRefused(@TempDir Path dir) throws IOException {
        // 2000 packets of 64 bytes make a stream long enough that cutting its last 200 bytes still
        // leaves complete packets in front.
        try (SegmentedStream out = new SegmentedStream(dir.resolve(ReplayStorage.STREAM))) {
            for (int tick = 0; tick < 2000; tick++) {
                out.write(tick, new byte[64]);
            }
        }
        Path file = dir.resolve(ReplayStorage.STREAM);
        byte[] whole = Files.readAllBytes(file);
        Files.write(file, java.util.Arrays.copyOf(whole, whole.length - 200));
        // Reading stops at the damaged tail instead of failing, so some but not all packets come
        // back.
        List<RecordedPacket> kept = ReplayStorage.readStream(dir);
        assertFalse(kept.isEmpty());
        assertTrue(kept.size() < 2000);

        // Plain JSON in place of the stream makes readStream throw. PacketStream.open, with no
        // index to lean on, instead reads it as empty.
        Files.writeString(file, "{\"not\": \"a replay\"}");
        assertThrows(IOException.class, () -> ReplayStorage.readStream(dir));
        Files.delete(dir.resolve(SegmentedStream.INDEX));
        assertNull(PacketStream.open(dir).peek(), "a foreign stream reads as no packets");
    }

    @Test
    void checkpointsListOnlyCompleteFilesInTickOrder(@TempDir Path dir) throws IOException {
        // A folder with no checkpoints lists as an empty array, not null.
        assertArrayEquals(new int[0], Checkpoints.list(dir));
        Checkpoints.write(dir, 1200, List.of(data(1), data(2)));
        Checkpoints.write(dir, 40, List.of(data(3)));
        // A .tmp name is an unfinished write and must not be listed.
        Files.writeString(dir.resolve(Checkpoints.FOLDER).resolve("60.bin.gz.tmp"), "half");
        // A tick beyond the int range is skipped instead of breaking the listing.
        Files.writeString(dir.resolve(Checkpoints.FOLDER).resolve("99999999999.bin.gz"), "too big");
        assertArrayEquals(new int[] {40, 1200}, Checkpoints.list(dir));

        // Every packet read from a checkpoint carries the checkpoint's tick, here 1200 twice.
        List<RecordedPacket> back = Checkpoints.read(dir, 1200);
        assertEquals(List.of(1200, 1200), ticks(back));
        assertArrayEquals(data(2), back.get(1).data());
        // Only the .tmp file exists for 60, so reading it throws.
        assertThrows(IOException.class, () -> Checkpoints.read(dir, 60));
    }

    @Test
    void writerQueuesInOrderAndClosesCleanly(@TempDir Path dir) throws IOException {
        // Ticks are written out of order, 3 then 1. The stream keeps that order, and lastTick
        // keeps the highest tick seen.
        ReplayWriter writer = new ReplayWriter(dir.resolve(ReplayStorage.STREAM));
        writer.write(3, data(3));
        writer.write(1, data(1));
        writer.flush();
        writer.close();
        assertTrue(writer.closedCleanly());
        assertEquals(3, writer.lastTick(), "the last tick never moves back");
        assertEquals(List.of(3, 1), ticks(ReplayStorage.readStream(dir)));
    }

    @Test
    void storageListsReplaysNewestFirstAndMovesABrokenProjectAside(@TempDir Path game) throws IOException {
        // The loader stand-ins answer the game folder (LoaderGlue picks the first loader found).
        ClassLoader noMods = new URLClassLoader(new URL[0], null);
        net.neoforged.fml.loading.FMLPaths.setup(game);
        net.neoforged.fml.loading.LoadingModList.setup(noMods);
        FabricLoader.setup(game, noMods);
        Path root = ReplayStorage.root();
        assertEquals(game.resolve("justreplay/replays"), root);
        // staging.tmp is left out because of its suffix and no-stream because it has no stream
        // file. broken stays in, with a meta named after its folder.
        for (String name : List.of("old", "new", "staging.tmp", "broken")) {
            Files.createDirectories(root.resolve(name));
            Files.write(root.resolve(name).resolve(ReplayStorage.STREAM), new byte[] {1});
        }
        Files.createDirectories(root.resolve("no-stream"));
        ReplayMeta meta = new ReplayMeta();
        meta.startedAt = 100;
        ReplayStorage.writeMeta(root.resolve("old"), meta);
        meta.startedAt = 200;
        meta.name = "Newest";
        ReplayStorage.writeMeta(root.resolve("new"), meta);
        Files.writeString(root.resolve("broken").resolve(ReplayStorage.META), "{ not json");

        List<ReplayStorage.Entry> list = ReplayStorage.list();
        // Ordered newest first by startedAt, 200 before 100; broken, whose meta could not be read,
        // comes last.
        assertEquals(List.of("new", "old", "broken"), list.stream().map(e -> e.dir().getFileName().toString()).toList());
        assertEquals("Newest", list.get(0).meta().name);
        assertEquals("broken", list.get(2).meta().name, "an unreadable meta is named after its folder");

        Path project = root.resolve("old").resolve(ReplayStorage.PROJECT);
        // A project that cannot be parsed still yields a non-null project, and the bad file is
        // moved aside to lastProjectBackup.
        Files.writeString(project, "[1, 2");
        assertNotNull(ReplayStorage.readProject(root.resolve("old")));
        assertFalse(Files.exists(project));
        assertTrue(Files.exists(ReplayStorage.lastProjectBackup), "the unreadable file is kept aside");
        // A hand-edited project whose weather is null is read and repaired, not refused.
        Files.writeString(project, "{\"world\": {\"weather\": null}}");
        assertEquals(WorldSettings.WEATHER_RECORDED, ReplayStorage.readProject(root.resolve("old")).world.weather);
    }

    /** A voice frame body as the recorder hands it to the buffer (VoiceTrack's frame layout after the tick). */
    private static byte[] voiceBody(UUID speaker) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(VoiceTrack.STATIC);
        out.writeLong(speaker.getMostSignificantBits());
        out.writeLong(speaker.getLeastSignificantBits());
        for (int i = 0; i < 4; i++) {
            out.writeFloat(i);
        }
        out.writeByte(VoiceTrack.CODEC_PCM);
        out.writeShort(2);
        out.write(new byte[] {0x34, 0x12});
        return bytes.toByteArray();
    }

    @Test
    void bufferKeepsTheWindowFromItsLastAnchorAndSavesItAsAReplay(@TempDir Path dir) throws Exception {
        // The second argument is the 20-tick window the clip must cover.
        ReplayBuffer buffer = new ReplayBuffer(0, 20);
        UUID speaker = UUID.randomUUID();
        for (int tick = 1; tick <= 250; tick++) {
            buffer.write(tick, data(tick));
            // 160 comes less than 90 % of the spacing after 150 and is skipped.
            if (tick == 50 || tick == 150 || tick == 160 || tick == 240) {
                // The spacing is 100 here. With 160 skipped, anchors stand at 50, 150 and 240.
                buffer.addCheckpoint(tick, List.of(data(-tick)), 100);
            }
            if (tick == 100 || tick == 200) {
                buffer.writeVoice(tick, voiceBody(speaker));
            }
        }
        ReplayMeta meta = new ReplayMeta();
        meta.startedAt = 1_000_000;
        Path clip = dir.resolve("clip");
        // save returns a future, so failures surface as ExecutionException (see the end of the
        // test).
        ReplayBuffer.Saved saved = buffer.save(clip, meta, null).get(10, TimeUnit.SECONDS);

        // The window (20 ticks) reaches back to tick 230: the clip starts at the anchor of 150.
        assertEquals(clip, saved.dir());
        // The window reaches back to 230, and the latest anchor at or before it is 150. The clip
        // runs from 150 to 250, so 100 ticks.
        assertEquals(100, saved.durationTicks());
        // One snapshot packet from the anchor plus ticks 151 to 250 gives 1 + 100 = 101.
        assertEquals(101, saved.packets());
        assertEquals(1, saved.checkpoints());
        // The clip is staged under a .tmp name, and none is left behind once it is saved.
        assertFalse(Files.exists(dir.resolve("clip.tmp")));
        // startedAt moves back by the duration at 50 ms a tick: 100 × 50 = 5000.
        assertEquals(1_000_000 - 100 * 50, ReplayStorage.readMeta(clip).startedAt);

        List<RecordedPacket> stream = ReplayStorage.readStream(clip);
        assertArrayEquals(data(-150), stream.get(0).data(), "the anchor's snapshot opens the clip at tick 0");
        assertEquals(1, stream.get(1).tick());
        assertArrayEquals(data(151), stream.get(1).data());
        assertEquals(100, stream.get(stream.size() - 1).tick());
        // Only the anchor at 240 lies after the clip start, and 240 − 150 = 90.
        assertArrayEquals(new int[] {90}, Checkpoints.list(clip));

        VoiceTrack voice = VoiceTrack.read(clip);
        // Voice at 100 lies before the start 150 and is dropped; voice at 200 becomes 200 − 150 =
        // 50.
        assertEquals(1, voice.frames().size(), "voice before the clip start is dropped");
        assertEquals(50, voice.frames().get(0).tick());
        assertEquals(speaker, voice.speakers().get(0).uuid());
        assertArrayEquals(new short[] {0x1234}, VoiceTrack.decode(voice.frames().get(0), null));

        buffer.close();
        // A closed buffer still returns a future, which fails with IllegalStateException as its
        // cause.
        ExecutionException closed = assertThrows(ExecutionException.class,
                () -> buffer.save(dir.resolve("late"), new ReplayMeta(), null).get(10, TimeUnit.SECONDS));
        assertTrue(closed.getCause() instanceof IllegalStateException);
    }

    @Test
    void emptyBufferRefusesToSaveAndFreesTheReservedFolder(@TempDir Path dir) throws Exception {
        // Nothing has been written, so there is nothing to save.
        ReplayBuffer buffer = new ReplayBuffer(0, 600);
        Path reserved = Files.createDirectories(dir.resolve("reserved"));
        ExecutionException empty = assertThrows(ExecutionException.class,
                () -> buffer.save(reserved, new ReplayMeta(), null).get(10, TimeUnit.SECONDS));
        assertTrue(empty.getCause() instanceof IllegalStateException);
        // The folder that was created for the save is removed when the save is refused.
        assertFalse(Files.exists(reserved));
        buffer.close();
    }
}
