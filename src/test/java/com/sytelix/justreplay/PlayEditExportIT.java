/*
 * Drives five game launches from one setup and checks their output, files and saved project. The
 * job run records, screenshots and exports in the shared game folder; the play run then types
 * input into that same folder, and the setup adds an actor to the saved project before the reopen
 * run, so these three must stay in this order. The scene run, the failing job and the shared
 * SelfTest start first on BESIDE threads, each in its own folder, and are joined only at the end.
 * The tests read the stored results and never launch anything themselves.
 */
package com.sytelix.justreplay;

import static com.sytelix.justreplay.SelfTestRun.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.editor.ActionType;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.format.ReplayStorage;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Playback, the editor, export and automation on one game folder, on Fabric. A job file records a world with a checkpoint
 * every 40 ticks, opens the replay, takes a shot at tick 70 (a backward seek from a checkpoint) and
 * exports ticks 20..60 through the ffmpegPath setting. A second start plays that replay with the
 * replay keys and edits it in the editor (where it also saves the recorded player's skin); a third opens it again (the project read back), saves a
 * still and cancels a video export by pausing. SceneRecorder, a failing job and the in-game
 * SelfTest run beside them.
 */
class PlayEditExportIT {
    @TempDir
    static Path dir;
    /**
     * game is the folder shared by the job, play and reopen runs; replay is the recording the job
     * run left in it.
     */
    static Path game;
    static Path replay;
    static HostLaunch.Result job;
    static HostLaunch.Result play;
    static HostLaunch.Result reopen;
    static HostLaunch.Result scene;
    static HostLaunch.Result failed;

    @BeforeAll
    static void recordPlayEditExport() throws Exception {
        // The shared SelfTest starts now unless an earlier class ran it; the tests that read it wait for it.
        CompletableFuture.runAsync(() -> launch(SelfTestRun::result), HostLaunch.BESIDE);
        // Two getParent calls from scene/saves/s give the scene folder, whose world s the scene
        // properties name.
        Path sceneGame = Files.createDirectories(dir.resolve("scene/saves/s")).getParent().getParent();
        // This start is driven by scene properties rather than a job file: world, command, delay
        // and length.
        CompletableFuture<HostLaunch.Result> sceneRun = CompletableFuture.supplyAsync(() -> launch(() -> HostLaunch.run(
                "fabric", sceneGame, "", "-Djustreplay.scene=s", "-Djustreplay.sceneCommands=time set noon",
                "-Djustreplay.sceneDelay=1", "-Djustreplay.sceneSeconds=2")), HostLaunch.BESIDE);
        Path failing = Files.createDirectories(dir.resolve("failing"));
        // No saves folder is made under failing/game, so the first step's world "missing" cannot
        // be found and the job must stop there.
        CompletableFuture<HostLaunch.Result> failedRun = CompletableFuture.supplyAsync(() -> launch(() -> HostLaunch.run(
                "fabric", failing.resolve("game"), "", HostLaunch.job(failing, """
                        {"steps": [{"type": "record", "world": "missing"}, {"type": "open"}]}"""))), HostLaunch.BESIDE);

        game = Files.createDirectories(dir.resolve("game/saves/w")).getParent().getParent();
        // The ffmpegPath setting names a wrapper that notes each call.
        Path ffmpeg = dir.resolve("ffmpeg.sh");
        // The wrapper appends its arguments to ffmpeg-calls.txt and then execs ffmpeg from PATH,
        // so export still works and the calls can be checked later; it needs /bin/sh, and
        // setPosixFilePermissions throws UnsupportedOperationException on a file system without
        // POSIX attributes.
        Files.writeString(ffmpeg, "#!/bin/sh\necho \"$@\" >> " + dir.resolve("ffmpeg-calls.txt") + "\nexec ffmpeg \"$@\"\n");
        Files.setPosixFilePermissions(ffmpeg, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve("justreplay-client.json"),
                "{\"export\": {\"ffmpegPath\": \"" + ffmpeg + "\"}}");
        // checkpointTicks=40 sets the checkpoint spacing the seek check depends on, and raising
        // the JustReplay logger to debug lets its debug lines reach the captured output.
        job = HostLaunch.run("fabric", game, "", "-Djustreplay.checkpointTicks=40",
                "-Dorg.slf4j.simpleLogger.log.com.sytelix.justreplay.JustReplay=debug", HostLaunch.job(dir, """
                        {"steps": [
                          {"type": "record", "world": "w", "commands": "/time set noon", "delay": 1, "seconds": 5},
                          {"type": "open"},
                          {"type": "shots", "ticks": [70], "prefix": "shot"},
                          {"type": "export", "start": 20, "end": 60, "format": "mp4", "width": 320, "height": 180, "fps": 20, "name": "clip"},
                          {"type": "quit"}]}"""));
        // The job made the only recording in this game folder so far, so the first listed entry is
        // it.
        try (Stream<Path> replays = Files.list(game.resolve("justreplay/replays"))) {
            replay = replays.findFirst().orElseThrow();
        }
        // The same wall time at x1 and at x0.5 (Down). The inventory key, refused in a replay. Replay keys with no
        // screen open: pause (J), speed up (Up) and play, recorder view (V) on and off, then a click in the world
        // spectates again.
        // Then the editor, advanced mode: to the end, back 5 s (tick 1), keyframe, forward to the
        // end (tick 101), keyframe, marker; undo twice, redo twice; insert 2 s at tick 101; in the
        // Entities section, select the recorded player and save its skin; the World tab twice, 60 ticks apart;
        // close.
        play = HostLaunch.run("fabric", game, """
                click 620 193
                wait 5
                click 200 70
                click 282 522
                wait 20
                text
                sleep 1500
                text
                key DOWN
                wait 1
                text
                sleep 1500
                text
                key UP
                key E
                wait 2
                screen
                key J
                wait 10
                text
                wait 10
                text
                key UP
                key J
                wait 10
                text
                key V
                wait 2
                text
                key V
                wait 2
                text
                click 480 270
                wait 2
                text
                key G
                wait 3
                click 780 13
                wait 2
                click 96 453
                wait 3
                key LEFT
                wait 2
                click 258 453
                key RIGHT
                wait 2
                click 258 453
                wait 2
                click 276 453
                wait 2
                click 534 298
                wait 2
                hold LEFT_CONTROL
                key Z
                key Z
                release LEFT_CONTROL
                wait 2
                text
                hold LEFT_CONTROL
                key Y
                key Y
                release LEFT_CONTROL
                wait 2
                click 67 38
                wait 2
                click 61 124
                wait 2
                key BACKSPACE
                type 2
                key ENTER
                wait 2
                click 184 38
                wait 2
                click 60 129
                wait 2
                scroll 110 300 -10
                wait 10
                click 163 372
                wait 10
                toasts
                click 137 38
                wait 2
                text
                wait 60
                click 67 38
                wait 2
                click 137 38
                wait 2
                text
                click 944 13
                wait 2
                quit
                """);
        // An actor with one action, for the actor screen below.
        ReplayProject project = ReplayStorage.readProject(replay);
        // The actor is written into the saved project between the play and reopen starts, so the
        // reopen run finds exactly one action to edit on its Actions tab.
        ReplayProject.ActorData actor = new ReplayProject.ActorData();
        actor.name = "Alex";
        actor.actions.add(new ReplayProject.ActorAction(10, ActionType.WAVE, 0, ""));
        project.actors.add(actor);
        ReplayStorage.writeProject(replay, project);
        // A new start reads the project back; the actor screen's Actions tab: select the action,
        // type a new start, Properties and back, Cancel; the export dialog saves a still, then a
        // video export starts and the pause menu (Escape) cancels it.
        reopen = HostLaunch.run("fabric", game, """
                click 620 193
                wait 5
                click 200 70
                click 282 522
                wait 60
                key G
                wait 3
                text
                click 67 38
                wait 2
                text
                click 44 38
                wait 2
                click 60 103
                wait 2
                click 111 136
                wait 3
                click 600 134
                wait 3
                click 400 238
                wait 2
                click 450 170
                key END
                key BACKSPACE 5
                type 30
                click 520 134
                wait 2
                click 600 134
                wait 2
                screen
                click 400 402
                wait 2
                click 900 13
                wait 3
                click 476 344
                wait 60
                key G
                wait 3
                click 900 13
                wait 3
                click 578 385
                wait 3
                key ESCAPE
                wait 2
                toasts
                wait 20
                quit
                """);
        // Joined last, after the in-line runs; a failed side run surfaces here as a
        // CompletionException around launch's IllegalStateException.
        scene = sceneRun.join();
        failed = failedRun.join();
    }

    @Test
    void openAndPlayAReplay() throws Exception {
        assertTrue(job.printed("SCENE replay running, 101 ticks"), job.output());
        // The shot at 70 plays from 50, reached backward from a checkpoint.
        Matcher seek = Pattern.compile("Seek to 50 from checkpoint (\\d+): true").matcher(job.output());
        assertTrue(seek.find(), job.output());
        assertTrue(Files.isRegularFile(replay.resolve("checkpoints/" + seek.group(1) + ".bin.gz")));
        assertTrue(Files.isRegularFile(game.resolve("screenshots/shot-70.png")));
        // At x0.5 the level's tick rate halves: the same wall time plays half the replay ticks of x1.
        List<List<String>> drawn = play.drawn();
        assertTrue(drawn.get(2).stream().anyMatch(l -> l.endsWith("\"x0.5\"")), play.output());
        double half = seconds(drawn.get(3)) - seconds(drawn.get(2));
        // Replay time gained between the two x0.5 blocks divided by the time gained between the
        // two x1 blocks, each pair 1.5 s of wall time apart: 0.75 s against 1.5 s gives 0.5, with
        // ±0.15 allowed.
        assertEquals(0.5, half / (seconds(drawn.get(1)) - seconds(drawn.get(0))), 0.15, play.output());
        // Paused, the time holds, and so does the time of day (the World tab read 60 ticks apart);
        // at x2, ten client ticks play twenty replay ticks (one second).
        double paused = seconds(drawn.get(4));
        // Exact equality, since a paused replay must not advance at all across the ten client
        // ticks between blocks 4 and 5.
        assertEquals(paused, seconds(drawn.get(5)), play.output());
        assertEquals(timeOfDay(drawn.get(11)), timeOfDay(drawn.get(12)), play.output());
        assertTrue(drawn.get(6).stream().anyMatch(l -> l.endsWith("\"x2\"")), play.output());
        // Measured from block 4's paused time, the position playback resumed from, with 0.25 s
        // allowed.
        assertEquals(1.0, seconds(drawn.get(6)) - paused, 0.25, play.output());
        assertTrue(drawn.get(7).stream().anyMatch(l -> l.contains("\"Spectating Player (")), play.output());
        // No inventory in a replay; left, the view spectates again on a click in the world: the
        // attack is cancelled for it.
        assertTrue(play.printed("[input] screen none (in a world)"), play.output());
        assertTrue(drawn.get(8).stream().noneMatch(l -> l.contains("\"Spectating ")), play.output());
        assertTrue(drawn.get(9).stream().anyMatch(l -> l.contains("\"Spectating Player (")), play.output());
        // The recorded packets reach the client: its entities and chunks, and the recorder to follow.
        assertTrue(line("playing: cursor=").matches(".* entities=[1-9]\\d* chunks=[1-9]\\d* .*"));
        assertTrue(line("after checkpoint seek to 130: ").contains("cursor=130/"));
        assertTrue(line("spectating recorder: ").startsWith("spectating recorder: true camera entity=RemotePlayer"));
    }

    @Test
    void editor() throws Exception {
        // Two keyframes and a marker, two undos leave one keyframe, the redos bring all back.
        assertTrue(play.drawn().get(10).stream().anyMatch(l -> l.endsWith("\"1 keyframes\"")), play.output());
        ReplayProject project = ReplayStorage.readProject(replay);
        // Two seconds inserted at tick 101 move what stands there, not what comes before.
        assertEquals(List.of(1, 141), project.selected().keyframes.stream().map(k -> k.tick).toList());
        assertEquals(1, project.markers.size());
        assertEquals(141, project.markers.get(0).tick);
        // Read back by the next start: the editor lists them.
        List<List<String>> drawn = reopen.drawn();
        assertTrue(drawn.get(0).stream().anyMatch(l -> l.endsWith("\"2 keyframes\"")), reopen.output());
        assertTrue(drawn.get(1).stream().anyMatch(l -> l.endsWith("\"Marker 1\"")), reopen.output());
        assertTrue(drawn.get(1).stream().anyMatch(l -> l.endsWith("\"0:07.1\"")), reopen.output());
        // The start typed for the selected action is still there after the Properties tab.
        assertTrue(reopen.output().lines().anyMatch(l -> l.startsWith("[input]   ") && l.contains("GlassTextField \"Start\"")
                && l.contains("value=\"30\"")), reopen.output());
        // The camera path moves the camera each frame; cuts switch cameras over the cut track.
        Matcher camera = Pattern.compile("camera=\\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)").matcher(line("camera path + actors: "));
        assertTrue(camera.find());
        // x must lie within 1.5 of 6.5 and z within 1.5 of -5.5 (hence the + 5.5); y is not
        // checked.
        assertTrue(Math.abs(Double.parseDouble(camera.group(1)) - 6.5) < 1.5 && Math.abs(Double.parseDouble(camera.group(3)) + 5.5) < 1.5,
                camera.group());
        assertEquals("cut track: 3 cuts, export range 20..80", line("cut track: "));
        assertEquals("cuts at t=60.0: 0.5 -50.0 -9.5 yaw 0.0", line("cuts at t=60.0: "));
    }

    /** Entity edits' "save a player's skin": the Entities section saves the skin the recorded player wears as a 64x64 PNG. */
    @Test
    void saveAPlayersSkin() throws Exception {
        assertTrue(play.printed("GlassToast title=\"Skin saved\" detail=\"player_player"), play.output());
        // The Entities list shows names, not language keys (the language file).
        assertFalse(play.printed("[host] translation keys not found"), play.output());
        // The first PNG listed in the skins folder; only the play run saves a skin.
        try (Stream<Path> skins = Files.list(game.resolve("justreplay/skins"))) {
            BufferedImage skin = ImageIO.read(skins.filter(f -> f.toString().endsWith(".png")).findFirst().orElseThrow().toFile());
            assertEquals(64, skin.getWidth());
            assertEquals(64, skin.getHeight());
        }
    }

    @Test
    void export() throws Exception {
        Path exports = game.resolve("justreplay/exports");
        // Ticks 20 to 60 inclusive at 20 fps give one frame per tick: 60 - 20 + 1 = 41 frames,
        // which ffprobe must count as well.
        assertTrue(job.printed("SCENE export finished: " + exports.resolve("clip.mp4") + " (41 frames)"), job.output());
        // ffprobe decodes the first video stream, counts its frames and, through csv=p=0, prints
        // only the number.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", exports.resolve("clip.mp4").toString()).start();
        assertEquals("41", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        String calls = Files.readString(dir.resolve("ffmpeg-calls.txt"));
        // The output path in the wrapper's log shows the export ran through the configured
        // ffmpegPath and not another ffmpeg.
        assertTrue(calls.contains(exports.resolve("clip.mp4").toString()), calls);
        // The still: one PNG at the window's size, its frame folder gone.
        String base = replay.getFileName() + "_still_";
        try (Stream<Path> files = Files.list(exports)) {
            List<String> names = files.map(f -> f.getFileName().toString()).toList();
            Path still = exports.resolve(names.stream().filter(n -> n.startsWith(base) && n.endsWith(".png")).findFirst().orElseThrow());
            BufferedImage image = ImageIO.read(still.toFile());
            assertEquals(1920, image.getWidth());
            assertEquals(1080, image.getHeight());
            assertFalse(names.stream().anyMatch(n -> n.endsWith("_frames")), names.toString());
            // Cancelled by the pause menu: no video of the replay is left.
            assertFalse(names.contains(replay.getFileName() + ".mp4"), names.toString());
        }
        assertTrue(reopen.printed("Exporting ticks 1..141 at 60 fps"), reopen.output());
        assertTrue(reopen.printed("GlassToast title=\"Export cancelled\""), reopen.output());
    }

    @Test
    void automation() throws Exception {
        // The job file's steps run in order and the game quits.
        for (String step : List.of("1/5 record: world w, 5.0 s", "2/5 open: replay recorded last", "3/5 shots: ticks [70]",
                "4/5 export: ticks 20..60 as clip, 320x180, 20 fps, crf 16", "5/5 quit")) {
            assertTrue(job.printed("SCENE step " + step), job.output());
        }
        assertTrue(job.printed("SCENE job finished"), job.output());
        // SceneRecorder from the scene properties: the world, its command, a recording, the quit.
        assertTrue(scene.printed("SCENE ran /time set noon"), scene.output());
        Matcher saved = Pattern.compile("SCENE recording saved: (\\S+)").matcher(scene.output());
        assertTrue(saved.find(), scene.output());
        // sceneSeconds=2 at twenty ticks per second is 40 ticks, and the saved duration may differ
        // from that by up to 5.
        assertEquals(40, ReplayStorage.readMeta(Path.of(saved.group(1))).durationTicks, 5);
        assertTrue(scene.printed("SCENE done"), scene.output());
        // The SelfTest ends; only the checks that need a real game fail (Fabric's registry remap,
        // the recorded world's sounds).
        line("DONE");
        assertEquals("replay version check: OK", line("replay version check: "));
        // Every SELFTEST line containing FAIL must match one of the two allowed checks; any other
        // failure fails this test, and no failures at all passes it.
        for (String fail : SelfTestRun.result().output().lines().filter(l -> l.contains("SELFTEST") && l.contains("FAIL")).toList()) {
            assertTrue(fail.matches(".*SELFTEST (registry ids (first apply|reconnect) minecraft:|local effects heard in the replay:).*"), fail);
        }
    }

    @Test
    void aJobStopsAtTheStepThatFails() {
        // Step 1 of 2 names the world the failing setup never created; step 2 must not run, yet
        // the game still reaches SCENE done.
        assertTrue(failed.printed("SCENE job failed at step 1/2: no world named \"missing\" in the saves folder"), failed.output());
        assertFalse(failed.printed("SCENE step 2/2"), failed.output());
        assertTrue(failed.printed("SCENE done"), failed.output());
    }

    /** The replay time the HUD shows, "m:ss.t / m:ss.t", in seconds. */
    private static double seconds(List<String> drawn) {
        for (String line : drawn) {
            Matcher m = Pattern.compile("\"(\\d+):(\\d+\\.\\d) / ").matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1)) * 60 + Double.parseDouble(m.group(2));
        }
        throw new AssertionError("no replay time in " + drawn);
    }

    /** The time of day the editor's World tab shows, "Time: hh:mm". */
    private static String timeOfDay(List<String> drawn) {
        return drawn.stream().filter(l -> l.contains("\"Time: ")).findFirst().orElseThrow(() -> new AssertionError("no time of day in " + drawn));
    }

    /**
     * Unlike Supplier, this lambda type may throw checked exceptions, which launch then wraps.
     */
    private interface Launch {
        HostLaunch.Result run() throws Exception;
    }

    /**
     * Wraps any checked exception in IllegalStateException so launches fit runAsync and
     * supplyAsync; join rethrows it inside a CompletionException.
     */
    private static HostLaunch.Result launch(Launch launch) {
        try {
            return launch.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
