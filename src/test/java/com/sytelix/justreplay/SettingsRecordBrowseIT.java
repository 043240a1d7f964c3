/*
 * Drives two scripted Fabric launches on one game folder and keeps their results in static fields
 * for the tests. Setup writes a legacy TOML file and a record-next binding, runs the play script,
 * snapshots the replay folder into recorded, deletes the timed replay and hand-edits the JSON
 * settings, then runs the browse script. The tests only read: imported holds the settings as the
 * first start wrote them, world and browse hold each launch's output, and the game folder shows
 * what the second launch changed on disk. The decodes check runs inside the game host through
 * HostRun, because it builds a client packet listener.
 */
package com.sytelix.justreplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytelix.justreplay.format.PacketStream;
import com.sytelix.justreplay.format.RecordedPacket;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.record.PacketCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings, recording, the instant replay and browsing on one game folder, on Fabric. The first start finds an older version's TOML settings
 * (record on login, instant replay on) and plays in a world: the login recording is stopped from the
 * pause menu, a timed one is started with the record-next key (bound in options.txt) and stopped with
 * it, one is made with the record key, the instant replay is saved with its key. The second start
 * browses those replays (the timed one removed) and changes a setting from the config screen (the
 * editor's gear).
 */
class SettingsRecordBrowseIT {
    /**
     * Static, so the single BeforeAll setup and all the tests share the same folder.
     */
    @TempDir
    static Path dir;
    static Path game;
    /** The replay folders as the first start left them, before the second deletes one. */
    static Path recorded;
    /**
     * Parsed before the hand edit, so it shows what the import itself produced.
     */
    static JsonObject imported;
    static HostLaunch.Result world;
    static HostLaunch.Result browse;

    @BeforeAll
    static void recordThenBrowse() throws Exception {
        game = dir.resolve("game");
        Files.createDirectories(game.resolve("saves/w"));
        Files.createDirectories(game.resolve("config"));
        // The tests expect this file to be imported into justreplay-client.json with bufferMinutes
        // clamped to 120 and the ffmpeg path kept.
        Files.writeString(game.resolve("config/justreplay-client.toml"), """
                # Just Replay, older version
                [recording]
                autoRecordSingleplayer = true
                replayBuffer = true
                bufferMinutes = 500 # above the 120 allowed
                [export]
                ffmpegPath = "/opt/legacy/ffmpeg"
                """);
        // The record-next key is unbound by default.
        Files.writeString(game.resolve("options.txt"), "key_key.justreplay.record_next:key.keyboard.f9\n");
        // The two toasts commands dump the toasts after the timed recording starts and after the
        // instant replay is saved, and screen dumps the pause menu whose buttons the tests check.
        world = HostLaunch.run("fabric", game, """
                wait 40
                key ESCAPE
                screen
                click 50 14
                wait 2
                key F9
                wait 2
                toasts
                wait 40
                key F9
                wait 2
                key F8
                wait 40
                key F8
                wait 2
                key F7
                wait 20
                toasts
                quit
                """, "-Djustreplay.scene=w", "-Djustreplay.sceneDelay=120");
        recorded = dir.resolve("recorded");
        // The snapshot keeps every folder, the timed one included, for the recording and buffer
        // tests.
        copy(game.resolve("justreplay/replays"), recorded);
        // The browse below expects the login and record-key replays and the buffer: the timed one (second) goes.
        Path timed = replays(recorded).stream().filter(p -> !p.getFileName().toString().endsWith("_buffer")).toList().get(1);
        try (Stream<Path> files = Files.walk(game.resolve("justreplay/replays").resolve(timed.getFileName()))) {
            // Reverse path order puts every file before its folder, so each folder is already
            // empty when it is deleted.
            for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
        Path settings = game.resolve("config/justreplay-client.json");
        // The first start wrote this JSON file from the TOML one.
        imported = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        // A hand edit between the starts: the second start must read it, not import the TOML again.
        Files.writeString(settings, Files.readString(settings).replace("/opt/legacy/ffmpeg", "/json/ffmpeg"));

        // List (newest first): rename the newest, search, sort by name, delete the first card, open
        // the renamed one, then the editor's gear: seek step 5 -> 12, Done.
        browse = HostLaunch.run("fabric", game, """
                click 620 193
                wait 5
                click 200 70
                click 381 522
                wait 2
                key END
                key BACKSPACE 40
                type Castle tour
                click 534 298
                wait 2
                text
                click 720 38
                type castle
                text
                key BACKSPACE 6
                click 224 34
                text
                click 200 70
                click 480 522
                wait 2
                click 539 291
                wait 2
                text
                click 420 70
                click 282 522
                wait 60
                key G
                wait 5
                click 843 13
                wait 2
                screen
                click 400 293
                key END
                key BACKSPACE 3
                type 12
                click 563 514
                wait 2
                screen
                quit
                """);
    }

    @Test
    void settingsImportedOnceReadAndSavedFromTheConfigScreen() throws IOException {
        JsonObject recording = imported.getAsJsonObject("recording");
        assertTrue(recording.get("autoRecordSingleplayer").getAsBoolean(), "imported from the TOML file");
        assertEquals(120, recording.get("bufferMinutes").getAsInt(), "500 clamped to the maximum");
        assertEquals("/opt/legacy/ffmpeg", imported.getAsJsonObject("export").get("ffmpegPath").getAsString());
        // The pause menu of the first start already used the clamped value in its label.
        assertTrue(world.printed("GlassButton \"Save last 120 minutes\""), world.output());

        assertTrue(browse.printed("[input] screen com.sytelix.justreplay.gui.JRConfigScreen"), browse.output());
        // The hand-edited path, not the TOML one, shows that the second start kept the JSON file.
        assertTrue(browse.printed("GlassTextField \"FFmpeg path\" x=308 y=422 w=336 h=16 value=\"/json/ffmpeg\""), browse.output());
        assertTrue(browse.printed("GlassSlider \"Instant replay minutes: 120\""), browse.output());
        assertTrue(browse.printed("tip=\"Back 12 seconds\""), "the editor uses the saved seek step\n" + browse.output());
        JsonObject saved = JsonParser.parseString(Files.readString(game.resolve("config/justreplay-client.json"))).getAsJsonObject();
        // Written by the config screen's Done after the script typed 12.
        assertEquals(12, saved.getAsJsonObject("playback").get("seekStepSeconds").getAsInt());
        // Settings the screen did not touch keep their values.
        assertEquals("/json/ffmpeg", saved.getAsJsonObject("export").get("ffmpegPath").getAsString());
        assertEquals(120, saved.getAsJsonObject("recording").get("bufferMinutes").getAsInt());
    }

    @Test
    void recordsOnLoginFromThePauseMenuAndWithTheRecordKey() throws Throwable {
        // Any text containing Exception anywhere in the output fails the test.
        assertFalse(world.printed("Exception"), world.output());
        // The recording started on login was running when the pause menu opened.
        assertTrue(world.printed("GlassButton \"Stop recording\" x=4 y=4"), world.output());
        assertTrue(world.printed("GlassToast title=\"Recording the next 5 minutes\""), world.output());
        // Taken from the snapshot, so the timed replay deleted later still counts here.
        List<Path> clips = replays(recorded).stream().filter(p -> !p.getFileName().toString().endsWith("_buffer")).toList();
        assertEquals(3, clips.size(), clips.toString());
        for (Path clip : clips) {
            for (String file : List.of("meta.json", "stream.bin.gz", "index.bin", "registries.bin")) {
                assertTrue(Files.isRegularFile(clip.resolve(file)), clip + " has no " + file);
            }
            ReplayMeta meta = ReplayStorage.readMeta(clip);
            assertTrue(meta.singleplayer && meta.server.equals("w") && meta.loader.equals("fabric"), clip.toString());
            // Each recording spans one 40-tick wait between its start and stop presses, with some
            // slack either way.
            assertTrue(meta.durationTicks >= 20 && meta.durationTicks <= 60, "about 40 ticks: " + meta.durationTicks);
            // Runs decodes inside the game host with this folder and its duration.
            HostRun.run(SettingsRecordBrowseIT.class, "decodes", clip, meta.durationTicks);
        }
    }

    @Test
    void savesTheInstantReplayBuffer() throws Throwable {
        assertTrue(world.printed("GlassToast title=\"Saved the last 0.1 minutes\""), world.output());
        List<Path> clips = replays(recorded).stream().filter(p -> p.getFileName().toString().endsWith("_buffer")).toList();
        assertEquals(1, clips.size(), replays(recorded).toString());
        ReplayMeta meta = ReplayStorage.readMeta(clips.get(0));
        // The buffer holds the play since the login, longer than either recording.
        assertTrue(meta.durationTicks > 60, "ticks: " + meta.durationTicks);
        HostRun.run(SettingsRecordBrowseIT.class, "decodes", clips.get(0), meta.durationTicks);
    }

    @Test
    void browsesRenamesSearchesSortsAndDeletes() throws IOException {
        List<Path> before = replays(recorded);
        // The greatest non-buffer name is the newest clip, the record-key one, which the browse
        // script renamed.
        Path newest = before.stream().filter(p -> !p.getFileName().toString().endsWith("_buffer"))
                .max(Comparator.naturalOrder()).orElseThrow();
        // The first name overall; after the sort by name it becomes the first card, which the
        // script deletes.
        Path oldest = before.get(0);
        String bufferName = ReplayStorage.readMeta(before.stream().filter(p -> p.getFileName().toString().endsWith("_buffer"))
                .findFirst().orElseThrow()).name;

        // One list per text command of the browse script, each holding the lines drawn on screen.
        List<List<String>> drawn = browse.drawn();
        assertEquals(4, drawn.size(), browse.output());
        // The login, record-key and buffer replays remain after the timed one was removed.
        assertTrue(drawn.get(0).stream().anyMatch(t -> t.endsWith(" \"3 replays\"")), drawn.get(0).toString());
        assertEquals("Castle tour", cards(drawn.get(0)).get(0), "renamed, and newest first");
        assertEquals(List.of("Castle tour"), cards(drawn.get(1)), "search \"castle\"");
        // The oldest card shows its folder name, while the buffer card shows the name from its
        // meta.
        assertEquals(List.of(oldest.getFileName().toString(), bufferName, "Castle tour"), cards(drawn.get(2)), "sorted by name");
        assertEquals(List.of(bufferName, "Castle tour"), cards(drawn.get(3)), "the first card deleted");

        // The delete removed the folder from the game directory, and the rename went into the
        // newest replay's meta.
        assertFalse(Files.exists(game.resolve("justreplay/replays").resolve(oldest.getFileName())));
        assertEquals("Castle tour", ReplayStorage.readMeta(game.resolve("justreplay/replays").resolve(newest.getFileName())).name);
    }

    /** In the host: every record of the replay's stream decodes as a packet, the login first. */
    static void decodes(Path clip, int durationTicks) throws Exception {
        // The listener sits on the first end of an in-memory connection pair, which is
        // disconnected once every record has been decoded.
        Connection[] pair = Connection.localPair();
        PacketCodec codec = PacketCodec.of(new ClientPacketListener(HostRun.client(), pair[0]));
        PacketStream stream = PacketStream.open(clip);
        // peek does not advance, so the loop below decodes and counts the login record again.
        assertInstanceOf(ClientboundLoginPacket.class, codec.decode(stream.peek().data()), clip.toString());
        int count = 0;
        // Each pass decodes the record under peek, then advance moves on and count grows; a null
        // peek ends the stream.
        for (RecordedPacket next; (next = stream.peek()) != null; stream.advance(), count++) {
            assertNotNull(codec.decode(next.data()));
            // No record may lie past the duration stored in the meta.
            assertTrue(next.tick() <= durationTicks, next.tick() + " > " + durationTicks);
        }
        // More than one record, so the stream holds more than the login.
        assertTrue(count > 1, clip + ": " + count + " packets");
        pair[0].disconnect(null);
    }

    /** The replay folders, by name (so oldest first). */
    private static List<Path> replays(Path root) throws IOException {
        try (Stream<Path> list = Files.list(root)) {
            return list.sorted().toList();
        }
    }

    /** The names on the replay cards of the first row, left to right. */
    private static List<String> cards(List<String> drawn) {
        // The whole line must match: an x value, the fixed 61 and a quoted name.
        Pattern name = Pattern.compile("(\\d+),61 \"(.*)\"");
        List<int[]> at = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String line : drawn) {
            Matcher m = name.matcher(line);
            if (m.matches()) {
                // Each entry keeps the x value and the name's index, so sorting by x can map back
                // to the names.
                at.add(new int[] {Integer.parseInt(m.group(1)), names.size()});
                names.add(m.group(2));
            }
        }
        return at.stream().sorted(Comparator.comparingInt(a -> a[0])).map(a -> names.get(a[1])).toList();
    }

    private static void copy(Path from, Path to) throws IOException {
        // Files.walk visits a folder before its entries, so each folder is created, empty, by
        // Files.copy before its files are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            files.forEach(f -> {
                try {
                    // The root relativizes to an empty path, so its copy creates the target
                    // itself; the target must not exist yet, because Files.copy without options
                    // throws on an existing file.
                    Files.copy(f, to.resolve(from.relativize(f).toString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
