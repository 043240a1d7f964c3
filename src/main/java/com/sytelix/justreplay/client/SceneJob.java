/*
 * Runs a scripted job, read once from a JSON file in the game directory, by being called on every
 * client tick, with each call doing at most one step of work. All state is static and shared: the
 * parsed step list, the current index, a phase number for the step's own sub-state, a wait counter
 * that skips whole ticks, and a waited counter for delays and timeouts. Steps run in list order.
 * Each step ends through next(), which resets the per-step state and sets a delay. fail() raises
 * the quitting flag, so the following ticks enter quit(), which cancels exports, stops recording,
 * disconnects and stops the game.
 */
package com.sytelix.justreplay.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytelix.justreplay.export.ExportResolution;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.ReplaySession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Runs a JSON file of scene steps, one after the other, and quits the game.
 * <pre>{@code {"steps": [
 *   {"type": "record", "world": "scene", "commands": "/forceload add 0 0;/time
 *    set midnight", "seconds": 30},
 *   {"type": "open"},
 *   {"type": "shots", "ticks": [300, 336, 374, 400]},
 *   {"type": "export", "start": 300, "end": 400, "format": "png", "name":
 *    "scene"},
 *   {"type": "quit"}
 * ]}}</pre>
 * A wrong step (unknown world, export error) logs the cause and quits instead of hanging.
 */
final class SceneJob {

    /**
     * Sealed so that the pattern switches in tick and describe have to cover every step kind
     * without a default branch.
     */
    private sealed interface Step permits Record, Open, Shots, Export, Quit {}

    /**
     * delay and length are in ticks, already converted from seconds at twenty per second by
     * ticks().
     */
    private record Record(String world, List<String> commands, int delay, int length) implements Step {}

    /**
     * A null replay means the folder saved by the last record step; delay is how many ticks to
     * wait once the replay runs.
     */
    private record Open(String replay, int delay) implements Step {}

    /**
     * Tick values are replay ticks taken as given, and prefix has already passed through safe().
     */
    private record Shots(List<Integer> ticks, String prefix) implements Step {}

    /**
     * parse() guarantees 0 <= start < end, and the name is already passed through safe().
     */
    private record Export(int start, int end, String name,
            com.sytelix.justreplay.export.VideoExporter.Settings settings) implements Step {}

    private record Quit() implements Step {}

    /** Five minutes at twenty ticks per second, the loading timeout. */
    private static final int LOAD_TIMEOUT = 6000;

    /**
     * Null until the first tick calls load; an empty immutable list after a load error.
     */
    private static List<Step> steps;
    /**
     * Position in steps; quit sets it to the list size so that later ticks keep routing into quit.
     */
    private static int index;
    /**
     * Sub-state inside the current step, set back to 0 by next and fail.
     */
    private static int phase;
    /**
     * Ticks left to skip before tick does anything; it is checked before the quit check, so it
     * also holds back quit's phases.
     */
    private static int wait;
    /**
     * Per-phase call counter, used by timedOut and by record's client-clock delay.
     */
    private static int waited;
    /**
     * Two slots per shot tick, even for seeking and playing, odd for the screenshot; shots resets
     * it to 0 only when it finishes.
     */
    private static int shot;
    /**
     * Makes the step log line print once per step rather than on every tick.
     */
    private static boolean announced;
    private static boolean quitting;
    private static boolean failed;
    /**
     * Written by the open-world failure callback and read in record's next phase; volatile so that
     * the write is seen there.
     */
    private static volatile String worldError;
    /**
     * Folder of the latest finished recording, used by an open step that names no replay.
     */
    private static Path lastRecording;
    /**
     * Game time when the record step's commands ran, negative while unknown.
     */
    private static AtomicLong commandsRanAt;

    /** Ticks played before each shot tick. */
    private static final int SHOT_PREROLL = 20;

    /**
     * The export started in export's phase 0, which later ticks poll for completion.
     */
    private static com.sytelix.justreplay.export.VideoExporter exporter;

    private SceneJob() {
    }

    private static void log(String message, Object... args) {
        SceneRecorder.log(message, args);
    }

    /**
     * Loads the job on the first call, then either counts down wait, routes into quit, or hands
     * the current step to its handler; for example wait = 40 makes the next 40 calls return at
     * once.
     */
    static void tick(Minecraft mc, String file) {
        if (steps == null) {
            load(mc, file);
        }
        if (wait > 0) {
            wait--;
            return;
        }
        if (quitting || index >= steps.size()) {
            quit(mc);
            return;
        }
        Step step = steps.get(index);
        if (!announced) {
            announced = true;
            log("step {}/{} {}", index + 1, steps.size(), describe(step));
        }
        switch (step) {
            case Record r -> record(mc, r);
            case Open o -> open(mc, o);
            case Shots s -> shots(mc, s);
            case Export e -> export(mc, e);
            case Quit q -> quitting = true;
        }
    }

    /**
     * Does not touch shot, which shots resets itself before calling here.
     */
    private static void next(int delay) {
        log("step {}/{} done", index + 1, steps.size());
        index++;
        phase = 0;
        waited = 0;
        announced = false;
        wait = delay;
    }

    /** A step that could not finish ends the job instead of hanging it. */
    private static void fail(String reason, Object... args) {
        // Puts the step number and count first so they fill the first two {} placeholders of the
        // prefix, ahead of the reason's own arguments.
        Object[] all = new Object[args.length + 2];
        all[0] = index + 1;
        all[1] = steps.size();
        System.arraycopy(args, 0, all, 2, args.length);
        log("job failed at step {}/{}: " + reason, all);
        quitting = true;
        failed = true;
        // Resetting phase makes quit start from its cleanup phase on the next tick.
        phase = 0;
    }

    /** True once a phase has waited past the loading timeout. */
    private static boolean timedOut() {
        // Pre-increment counts this call too, so with 6000 the 6001st call after a reset returns
        // true.
        return ++waited > LOAD_TIMEOUT;
    }

    /**
     * Phase 0 goes back to the title screen and opens the world, phase 1 waits for it to load and
     * runs the commands, phase 2 waits out the delay and starts recording, and the default phase
     * stops the recording after length ticks.
     */
    private static void record(Minecraft mc, Record r) {
        switch (phase) {
            case 0 -> {
                // Both conditions retry on a later tick: leaving a world sets a 40-tick wait, and
                // atMenu is false while an overlay or another screen is showing.
                if (leaveIfInWorld(mc) || !atMenu(mc)) {
                    return;
                }
                if (!mc.getLevelSource().levelExists(r.world())) {
                    fail("no world named \"{}\" in the saves folder", r.world());
                    return;
                }
                log("opening world {}", r.world());
                worldError = null;
                mc.createWorldOpenFlows().openWorld(r.world(), () -> worldError = "the world could not be opened");
                phase = 1;
            }
            case 1 -> {
                SceneRecorder.skipBackupScreen(mc);
                if (worldError != null) {
                    fail(worldError);
                } else if (mc.player == null || mc.level == null || mc.screen != null) {
                    if (timedOut()) {
                        fail("the world {} did not load", r.world());
                    }
                } else {
                    commandsRanAt = SceneRecorder.runCommands(mc, r.commands());
                    // With no real commands there is no run time to report, so the current time
                    // stands in and the server-clock delay can start; a missing "commands" key
                    // gives an empty list, for which allMatch is true.
                    if (commandsRanAt.get() < 0 && r.commands().stream().allMatch(String::isBlank)) {
                        commandsRanAt.set(Recorder.gameTime(mc));
                    }
                    phase = 2;
                    waited = 0;
                }
            }
            case 2 -> {
                long ranAt = commandsRanAt.get();
                long now = Recorder.gameTime(mc);
                /* Count server ticks when an integrated server runs, client ticks otherwise. */
                boolean serverClock = mc.getSingleplayerServer() != null && now >= 0;
                boolean due = serverClock ? ranAt >= 0 && now - ranAt >= r.delay() : waited >= r.delay();
                waited++;
                /* After a grace period, record anyway instead of failing the job. */
                if (waited > r.delay() + 600 && !due) {
                    if (waited == r.delay() + 601) {
                        log("the server did not reach the delay in time, recording now");
                    }
                    due = true;
                }
                if (due) {
                    // startManual can refuse; it is tried again each tick until 200 ticks past the
                    // grace period, then the job fails.
                    if (Recorder.startManual()) {
                        Recorder.noteSceneCommands(ranAt);
                        log("recording for {} s, commands ran at tick {}", r.length() / 20.0,
                                ranAt >= 0 ? (ranAt - Recorder.gameTime(mc)) : "?");
                        phase = 3;
                        // The wait makes tick skip length calls, so the default phase runs once
                        // the recording has lasted length ticks.
                        wait = r.length();
                    } else if (waited > r.delay() + 800) {
                        fail("the recording could not start");
                    }
                }
            }
            default -> {
                Path dir = Recorder.stop();
                if (dir == null) {
                    fail("the recording was lost");
                    return;
                }
                lastRecording = dir;
                log("recording saved: {}", dir);
                log("replay folder: {}", dir.getFileName());
                leave(mc);
                // Leaves the world, then gives 40 ticks for the disconnect before the next step.
                next(40);
            }
        }
    }

    /**
     * Phase 0 needs the title screen and no open session, then opens the replay; the other phase
     * waits until it runs with a player present.
     */
    private static void open(Minecraft mc, Open o) {
        switch (phase) {
            case 0 -> {
                if (leaveIfInWorld(mc) || !atMenu(mc) || ReplaySession.current() != null) {
                    return;
                }
                Path dir;
                // A named replay under the storage root takes precedence over the folder recorded
                // earlier in the job.
                if (o.replay() != null) {
                    dir = ReplayStorage.root().resolve(o.replay());
                } else if (lastRecording != null) {
                    dir = lastRecording;
                } else {
                    fail("no replay named and nothing recorded earlier in this job");
                    return;
                }
                // A folder counts as a replay only if it holds a meta.json file.
                if (!Files.isRegularFile(dir.resolve("meta.json"))) {
                    fail("no replay in {}", dir);
                    return;
                }
                log("opening replay {}", dir);
                ReplaySession.open(dir, mc.screen);
                phase = 1;
            }
            default -> {
                if (ReplaySession.isRunning() && mc.player != null) {
                    log("replay running, {} ticks", ReplaySession.current().playback().duration());
                    next(o.delay());
                } else if (timedOut() || (waited > 40 && ReplaySession.current() == null && atMenu(mc))) {
                    fail("the replay did not open");
                }
            }
        }
    }

    /**
     * Trace for ticks [300] with SHOT_PREROLL 20: shot 0, phase 0 seeks to 280, pauses and waits
     * 60; phase 1 plays to 300; phase 2 waits until playback is paused again or times out, then
     * waits 10 and sets shot to 1; shot 1 grabs prefix-300.png and waits 10; shot 2 equals the
     * size times two, so the step ends.
     */
    private static void shots(Minecraft mc, Shots s) {
        ReplaySession session = ReplaySession.current();
        if (session == null) {
            fail("no replay open: put an open step before shots");
            return;
        }
        if (shot == 0) {
            session.setCameraPath(true);
        }
        if (shot >= s.ticks().size() * 2) {
            shot = 0;
            next(10);
            return;
        }
        int tick = s.ticks().get(shot / 2);
        if (shot % 2 == 0 && phase == 0) {
            mc.setScreen(null);
            // max keeps the seek at zero or above, so a shot at tick 10 seeks to 0.
            session.playback().seek(Math.max(0, tick - SHOT_PREROLL));
            session.playback().setPaused(true);
            phase = 1;
            wait = 60;
            return;
        } else if (shot % 2 == 0 && phase == 1) {
            session.playback().playTo(tick);
            phase = 2;
            waited = 0;
            return;
        } else if (shot % 2 == 0) {
            if (!session.playback().isPaused() && !timedOut()) {
                return;
            }
            phase = 0;
            wait = 10;
        } else {
            String name = s.prefix() + "-" + tick + ".png";
            Path file = mc.gameDirectory.toPath().resolve("screenshots").resolve(name).toAbsolutePath().normalize();
            // The callback logs only once the grab has completed, which can be later than this
            // call.
            Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), 1,
                    c -> log("screenshot at tick {}: {}", tick, file));
            wait = 10;
        }
        shot++;
    }

    /**
     * Phase 0 waits for any running export to end and then starts this one; the other phase polls
     * its completion future.
     */
    private static void export(Minecraft mc, Export e) {
        switch (phase) {
            case 0 -> {
                ReplaySession session = ReplaySession.current();
                if (session == null) {
                    fail("no replay open: put an open step before export");
                    return;
                }
                if (com.sytelix.justreplay.export.VideoExporter.isActive()) {
                    return;
                }
                mc.setScreen(null);
                session.setCameraPath(true);
                // start returns a chat Component holding the error, or null on success.
                var error = com.sytelix.justreplay.export.VideoExporter.start(session, e.start(), e.end(),
                        e.name(), e.settings());
                if (error != null) {
                    fail("the export could not start: {}", error.getString());
                } else {
                    exporter = com.sytelix.justreplay.export.VideoExporter.current();
                    log("export started: {}", exporter.output());
                    phase = 1;
                }
            }
            default -> {
                if (!exporter.completion().isDone()) {
                    return;
                }
                // join cannot block because isDone was true; equals also treats a null result as
                // failure.
                if (Boolean.TRUE.equals(exporter.completion().join())) {
                    log("export finished: {} ({} frames)", exporter.output(), exporter.frames());
                    exporter = null;
                    next(20);
                } else {
                    fail("the export failed, see {}.log", exporter.output());
                    exporter = null;
                }
            }
        }
    }

    /**
     * Phase 0 cancels the export, stops recording and disconnects, phase 1 stops the game 40 ticks
     * later, and phase 2 does nothing on any tick that still follows.
     */
    private static void quit(Minecraft mc) {
        switch (phase) {
            case 0 -> {
                if (com.sytelix.justreplay.export.VideoExporter.isActive()) {
                    com.sytelix.justreplay.export.VideoExporter.cancel();
                }
                if (Recorder.stop() != null) {
                    log("recording stopped before quitting");
                }
                index = steps.size();
                phase = 1;
                if (mc.level != null) {
                    mc.level.disconnect(Component.empty());
                }
                mc.disconnect(new TitleScreen(), false);
                wait = 40;
            }
            case 1 -> {
                phase = 2;
                if (!failed) {
                    log("job finished");
                }
                log("done");
                mc.stop();
            }
            default -> {
            }
        }
    }

    /**
     * Returns true when it had to leave, which tells the caller to try again after the 40-tick
     * wait.
     */
    private static boolean leaveIfInWorld(Minecraft mc) {
        if (mc.level == null) {
            return false;
        }
        leave(mc);
        wait = 40;
        return true;
    }

    private static void leave(Minecraft mc) {
        if (mc.level != null) {
            mc.level.disconnect(Component.empty());
        }
        mc.disconnect(new TitleScreen(), false);
    }

    /**
     * Also false while an overlay such as a loading screen is showing.
     */
    private static boolean atMenu(Minecraft mc) {
        return mc.level == null && mc.getOverlay() == null && mc.screen instanceof TitleScreen;
    }

    private static String describe(Step step) {
        return switch (step) {
            case Record r -> "record: world " + r.world() + ", " + (r.length() / 20.0) + " s";
            case Open o -> "open: replay " + (o.replay() == null ? "recorded last" : o.replay());
            case Shots s -> "shots: ticks " + s.ticks();
            // export() rejects a width without a height, so a positive width means a custom size;
            // otherwise the named resolution is shown.
            case Export e -> "export: ticks " + e.start() + ".." + e.end()
                    + " as " + e.name() + ", "
                    + (e.settings().width() > 0
                            ? e.settings().width() + "x" + e.settings().height()
                            : e.settings().resolution().name())
                    + ", " + e.settings().fps() + " fps"
                    + (e.settings().pngSequence() ? ", PNG sequence" : ", crf " + e.settings().crf());
            case Quit q -> "quit";
        };
    }

    /**
     * The path is taken relative to the game directory. Any error, such as a missing file, bad
     * JSON or a bad step, leaves an empty list and sets quitting, so the first tick goes straight
     * to quit.
     */
    private static void load(Minecraft mc, String file) {
        steps = new ArrayList<>();
        Path path = mc.gameDirectory.toPath().resolve(file).toAbsolutePath().normalize();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray list = root.getAsJsonArray("steps");
            if (list == null || list.isEmpty()) {
                throw new IllegalArgumentException("\"steps\" is missing or empty");
            }
            for (int i = 0; i < list.size(); i++) {
                try {
                    steps.add(parse(list.get(i).getAsJsonObject()));
                } catch (RuntimeException e) {
                    // Gives the 1-based step number, for example "step 3: unknown type \"foo\"".
                    throw new IllegalArgumentException("step " + (i + 1) + ": " + e.getMessage(), e);
                }
            }
            log("job {}: {} steps", path, steps.size());
        } catch (Exception e) {
            log("job error in {}: {}", path, e.getMessage());
            steps = List.of();
            quitting = true;
            failed = true;
        }
    }

    /**
     * type is matched case-insensitively; record defaults to a 5 s delay (100 ticks) and 60 s
     * length (1200 ticks), and open to a 5 s delay.
     */
    private static Step parse(JsonObject o) {
        String type = text(o, "type", null);
        if (type == null) {
            throw new IllegalArgumentException("\"type\" is missing");
        }
        return switch (type.toLowerCase(java.util.Locale.ROOT)) {
            case "record" -> new Record(required(o, "world"),
                    commands(o.get("commands")),
                    ticks(o, "delay", 5),
                    ticks(o, "seconds", 60));
            case "open" -> new Open(text(o, "replay", null), ticks(o, "delay", 5));
            case "shots" -> {
                JsonArray array = o.getAsJsonArray("ticks");
                if (array == null || array.isEmpty()) {
                    throw new IllegalArgumentException("\"ticks\" is missing or empty");
                }
                List<Integer> ticks = new ArrayList<>();
                // Each element has to be a number; other elements throw, and load reports them.
                array.forEach(t -> ticks.add(t.getAsInt()));
                yield new Shots(ticks, safe(text(o, "prefix", "scene")));
            }
            case "export" -> export(o);
            case "quit" -> new Quit();
            default -> throw new IllegalArgumentException("unknown type \"" + type + "\"");
        };
    }

    /**
     * Defaults are mp4, 60 fps, crf 16, 1080p and the name "scene"; width and height default to 0,
     * meaning the named resolution is used.
     */
    private static Export export(JsonObject o) {
        if (!o.has("start") || !o.has("end")) {
            throw new IllegalArgumentException("export needs \"start\" and \"end\" ticks");
        }
        int start = o.get("start").getAsInt();
        int end = o.get("end").getAsInt();
        if (start < 0 || end <= start) {
            throw new IllegalArgumentException("export range " + start + ".." + end + " is empty");
        }
        String format = text(o, "format", "mp4").toLowerCase(java.util.Locale.ROOT);
        if (!format.equals("mp4") && !format.equals("png")) {
            throw new IllegalArgumentException("format must be mp4 or png, not " + format);
        }
        boolean png = format.equals("png");
        int width = o.has("width") ? o.get("width").getAsInt() : 0;
        int height = o.has("height") ? o.get("height").getAsInt() : 0;
        // Rejects a size given on only one side, for example a width of 1280 with no height.
        if ((width > 0) != (height > 0) || width < 0 || height < 0) {
            throw new IllegalArgumentException("give both \"width\" and \"height\", above zero");
        }
        // For example 1921x1080 is rejected for MP4 but accepted for a PNG sequence.
        if (!png && (width % 2 != 0 || height % 2 != 0)) {
            throw new IllegalArgumentException("an MP4 needs an even width and height, not "
                    + width + "x" + height);
        }
        int fps = o.has("fps") ? o.get("fps").getAsInt() : 60;
        if (fps < 10 || fps > 240) {
            throw new IllegalArgumentException("fps must be between 10 and 240");
        }
        int crf = o.has("crf") ? o.get("crf").getAsInt() : 16;
        if (crf < 0 || crf > 51) {
            throw new IllegalArgumentException("crf must be between 0 and 51");
        }
        ExportResolution resolution = resolution(text(o, "resolution", "1080p"));
        return new Export(start, end, safe(text(o, "name", "scene")),
                new com.sytelix.justreplay.export.VideoExporter.Settings(fps, crf, resolution,
                        width, height, png));
    }

    /**
     * Accepts both short and enum-style names, ignoring case, with "4k" as one more alias for
     * 2160p.
     */
    private static ExportResolution resolution(String value) {
        return switch (value.toLowerCase(java.util.Locale.ROOT)) {
            case "window" -> ExportResolution.WINDOW;
            case "720p", "hd_720" -> ExportResolution.HD_720;
            case "1080p", "full_hd_1080" -> ExportResolution.FULL_HD_1080;
            case "1440p", "qhd_1440" -> ExportResolution.QHD_1440;
            case "2160p", "4k", "uhd_2160" -> ExportResolution.UHD_2160;
            default -> throw new IllegalArgumentException("unknown resolution \"" + value
                    + "\" (window, 720p, 1080p, 1440p or 2160p)");
        };
    }

    /** A command list is a JSON array, or a single string split on ";". */
    private static List<String> commands(JsonElement element) {
        List<String> commands = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return commands;
        }
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(c -> commands.add(c.getAsString()));
        } else {
            // String.split drops trailing empty parts, so "a;" gives one entry, but "a;;b" keeps a
            // blank entry in the middle.
            commands.addAll(List.of(element.getAsString().split(";")));
        }
        // Strips each entry and removes one leading slash, so " /time set midnight" becomes "time
        // set midnight".
        commands.replaceAll(c -> c.strip().startsWith("/") ? c.strip().substring(1) : c.strip());
        return commands;
    }

    /**
     * The fallback is in seconds, and the result is rounded to whole ticks: 1.5 gives 30, and 0.02
     * gives 0.
     */
    private static int ticks(JsonObject o, String key, double seconds) {
        double value = o.has(key) ? o.get(key).getAsDouble() : seconds;
        if (value < 0) {
            throw new IllegalArgumentException("\"" + key + "\" cannot be negative");
        }
        return (int) Math.round(value * 20);
    }

    private static String required(JsonObject o, String key) {
        String value = text(o, key, null);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("\"" + key + "\" is missing");
        }
        return value;
    }

    private static String text(JsonObject o, String key, String fallback) {
        JsonElement element = o.get(key);
        // A missing key or a JSON null gives the fallback; numbers come back as their text.
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen, so "my
     * scene/1" becomes "my_scene_1".
     */
    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
