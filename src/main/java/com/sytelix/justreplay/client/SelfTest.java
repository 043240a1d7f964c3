/*
 * Runs a scripted, tick-driven end-to-end check of the replay mod inside a live client, and only
 * when the justreplay.selftest property or the flag file is present. tick() is called once per
 * client tick; it runs the stall watchdog, counts down `wait`, then calls run(), which dispatches
 * on the static `step` counter. Steps move forward with next() (step + 1) or jump with go(), so
 * the order is 0–7, 60–61, 8–12, 30–33, 40/41 as a loop, 34 (effects), 50–58, then back to 13–19;
 * 100 ends the run. Results pass between steps through shared static fields, and every verdict is
 * only logged; the run is stopped early only by fail() or the watchdog.
 */
package com.sytelix.justreplay.client;

import com.sytelix.justreplay.compat.BetterCombatCompat;
import com.sytelix.justreplay.compat.CompatTargets;
import com.sytelix.justreplay.compat.CuriosCompat;
import com.sytelix.justreplay.compat.EmotecraftCompat;
import com.sytelix.justreplay.compat.EntityCullingCompat;
import com.sytelix.justreplay.compat.ImmersiveAircraftCompat;
import com.sytelix.justreplay.compat.ImmersivePaintingsCompat;
import com.sytelix.justreplay.compat.JadeCompat;
import com.sytelix.justreplay.config.JRConfig;
import com.sytelix.justreplay.editor.ActionType;
import com.sytelix.justreplay.editor.ActorPlacement;
import com.sytelix.justreplay.editor.CameraRig;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.WorldSettings;
import com.sytelix.justreplay.editor.audio.AudioMixer;
import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.editor.fx.FxEngine;
import com.sytelix.justreplay.editor.fx.FxParam;
import com.sytelix.justreplay.editor.fx.FxPresets;
import com.sytelix.justreplay.editor.fx.FxType;
import com.sytelix.justreplay.editor.fx.TransitionType;
import com.sytelix.justreplay.editor.overlay.Overlay;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.format.ReplayBuffer;
import com.sytelix.justreplay.gui.EditorScreen;
import com.sytelix.justreplay.gui.ExportScreen;
import com.sytelix.justreplay.gui.OverlayPlacementTool;
import com.sytelix.justreplay.gui.PlacementTool;
import com.sytelix.justreplay.platform.Platform;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.replay.VersionCheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * In-game self test of recording, playback, seeking, editing, exporting and mod
 * compatibility. It is a diagnostic tool, not something players run.
 *
 * It runs when the system property <code>justreplay.selftest</code> is set or the file
 * <code>justreplay/selftest.flag</code> exists in the game folder. The flag is deleted
 * when the run ends. Every check is logged with the prefix SELFTEST.
 */
public final class SelfTest {

    /**
     * Resolved once when the class loads; step 19 and fail() both delete this file so the next
     * launch does not run the test again.
     */
    private static final Path FLAG = Platform.get().gameDir().resolve("justreplay")
            .resolve("selftest.flag");
    /**
     * Evaluated once at class load, so a flag file created after this class is first touched does
     * not enable the test in that session.
     */
    private static final boolean ENABLED = Boolean.getBoolean("justreplay.selftest")
            || Files.exists(FLAG);

    /**
     * Step 0 deletes any level with this name before creating it, so each run starts from a fresh
     * world.
     */
    private static final String WORLD = "justreplay-selftest";

    /**
     * Current state of the script in run(); 0–19 is the main line, 30–34 placement and effects,
     * 40–41 the screenshot gallery, 50–58 overlays, world override and entity edits, 60–61 a pause
     * and culling detour, and 100 is terminal.
     */
    private static int step;
    /**
     * Set at step 57 to the first living non-actor entity other than the local player, checked at
     * step 58 and then cleared.
     */
    private static Entity hiddenMob;
    /**
     * The second such entity found at step 57; null when fewer than two qualify, in which case its
     * checks at step 58 are skipped.
     */
    private static Entity movedMob;
    /**
     * Baselines of the entity edit render counters taken at step 57, so step 58 judges only
     * renders made after the edits were added.
     */
    private static int skippedBefore;
    private static int offsetBefore;
    /**
     * Client ticks that tick() skips before run() is called again; set by next(), go() and the
     * effects sub-steps.
     */
    private static int wait;
    /**
     * Counts step 1 calls made while a screen is still open in the world; past 200 the screen is
     * closed by force.
     */
    private static int settle;
    /**
     * Playback cursor when the double-speed check starts at step 9; step 10 subtracts it from the
     * current cursor.
     */
    private static int speedStart;
    /**
     * Replay folder returned by Recorder.stop at step 3 and opened at step 4.
     */
    private static Path replay;
    /**
     * Player block position at step 2; the stair, bed, modded machine, overlays and overlay camera
     * are all placed relative to it.
     */
    private static BlockPos modsBase;
    /**
     * Folder of the saved replay buffer clip, filled by verifyClip; null when the save or read
     * failed, which makes step 16 go straight to step 19.
     */
    private static Path clip;
    /**
     * Future of the buffer save; null until recording tick 200, after which it is always non-null
     * so step 3 can poll isDone.
     */
    private static CompletableFuture<ReplayBuffer.Saved> clipSave;
    private static BlockPos stairPos;
    private static BlockPos bedPos;
    /**
     * Actor created at step 30 for the placement tool; steps 32 and 33 read its keyframes and
     * entity.
     */
    private static ReplayProject.ActorData placed;
    /**
     * Spot returned by the SIT placement at step 32; step 33 measures the sitting actor's distance
     * from it.
     */
    private static ActorPlacement.Spot seatSpot;
    /**
     * Sub-step of effects(); only step 34 advances it, one sub-step per call.
     */
    private static int fxStep;
    /**
     * True only when prepare() found a ring item and issued the commands, so checkCurios does not
     * fail a world that never got one.
     */
    private static boolean curiosGiven;
    /**
     * The first checkImmersivePaintings call registers the test painting and sets this; later
     * calls check its packets instead.
     */
    private static boolean immersiveRegistered;
    /**
     * Baseline of skipped entity ticks, taken at step 6 and again at step 61 after the seek;
     * checkCullingEntities compares against it.
     */
    private static int cullSkipped;

    /** Counts of the test's local effects and of the footsteps heard while a replay runs. */
    private static int localBell;
    private static int localAnvil;
    /**
     * Counts every sound whose path ends in ".step" while a replay runs; recorderSteps counts only
     * those within 1.5 blocks of the recording player.
     */
    private static int replaySteps;
    private static int recorderSteps;

    /**
     * Hook on every sound played. While a replay runs it counts the test's bell and anvil
     * effects, every footstep, and the footsteps close to the recording player.
     */
    public static void onSound(net.minecraft.client.resources.sounds.SoundInstance sound) {
        // Counting only while a replay runs keeps the sounds played during the live recording at
        // step 3 out of the totals that step 15 judges.
        if (!ENABLED || !ReplaySession.isRunning()) {
            return;
        }
        // Only the path is compared, not the namespace, so a sound from another namespace with the
        // same path is counted too.
        String id = sound.getIdentifier().getPath();
        if (id.equals("block.note_block.bell")) {
            localBell++;
        } else if (id.equals("block.anvil.use")) {
            localAnvil++;
        } else if (id.endsWith(".step")) {
            replaySteps++;
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.world.entity.Entity recorder =
                    ReplaySession.current() != null ? ReplaySession.current().findRecorder(mc) : null;
            if (recorder != null
                    && recorder.distanceToSqr(sound.getX(), sound.getY(), sound.getZ()) < 2.25) {
                recorderSteps++;
            }
        }
    }

    /** Last step seen by the stall watchdog, and when it changed. */
    private static int watchedStep = -1;
    /**
     * Millisecond time at which the watchdog last saw `step` change; tick() fails the run once the
     * gap exceeds stallLimit().
     */
    private static long watchedSince;

    /** Clock samples for the animation time checks. */
    private static int clockStartStep = 1;
    /**
     * Playback step at the start of the speed span, at least 1; checkClockRise multiplies it by
     * CLOCK_TOLERANCE to widen the upper bound.
     */
    private static double clockGecko;
    private static double clockIris;
    /**
     * Entity clock sampled at step 8; a negative reading means no GeckoLib entity had been
     * rendered, and step 9 then skips the entity check.
     */
    private static double clockEntity;

    /** First and last samples of the two clocks while the export runs. */
    private static int exportClockFirst = -1;
    /**
     * Cursor of the most recent export sample; with exportClockFirst it gives the played tick
     * count for the export clock check at step 15.
     */
    private static int exportClockLast;
    /**
     * Index 0 holds the first sample taken during the export and index 1 the latest, overwritten
     * on every call.
     */
    private static final double[] exportClockGecko = new double[2];
    private static final double[] exportClockIris = new double[2];

    /** Position in the screenshot gallery of editor screens. */
    private static int galleryIndex;
    /**
     * Screenshot name set by step 40 and used by step 41 after the screen has had 8 ticks to draw.
     */
    private static String galleryName = "";

    /** Tolerance, in ticks per playback step, on the rise of the animation clocks. */
    private static final double CLOCK_TOLERANCE = 3.0;

    /** Longest allowed time without the test step moving before the run fails. */
    private static final long STALL_MILLIS = 300_000L;

    /**
     * Settings the test overrides, saved and put back around the run so the user's own
     * choices survive it.
     */
    private static int savedCrf = -1;
    /**
     * savedCrf stays at -1 until saveUserConfig runs, and both saveUserConfig and
     * restoreUserConfig test it to tell whether anything has been saved.
     */
    private static int savedFps;
    private static com.sytelix.justreplay.export.ExportResolution savedResolution;
    private static JRConfig.EditorMode savedMode;

    /**
     * Only static members; never instantiated.
     */
    private SelfTest() {
    }

    // Animation clock probes. Both mods are optional, so they are reached by reflection
    // and answer NaN when absent, and the check then reports skipped rather than failed.

    /** GeckoLib's client tick clock. */
    private static double geckoClock() {
        // A null target invokes getCurrentTick as a static method; any reflection or linkage
        // failure becomes NaN.
        return readClock("com.geckolib.util.ClientUtil", "getCurrentTick", null);
    }

    /** Iris frame time counter, in seconds. */
    private static double irisClock() {
        try {
            // The timer is a static field read first, then its frame time counter method is
            // invoked on that instance; a missing class or field gives NaN here rather than in
            // readClock.
            Object timer = Class.forName("net.irisshaders.iris.uniforms.SystemTimeUniforms")
                    .getField("TIMER").get(null);
            return readClock("net.irisshaders.iris.uniforms.SystemTimeUniforms$Timer",
                    "getFrameTimeCounter", timer);
        } catch (ReflectiveOperationException | LinkageError e) {
            return Double.NaN;
        }
    }

    /**
     * Loads the class by name, looks up a public no-argument method, invokes it on the target and
     * widens the returned Number to double.
     */
    private static double readClock(String type, String method, Object target) {
        try {
            return ((Number) Class.forName(type).getMethod(method).invoke(target)).doubleValue();
        } catch (ReflectiveOperationException | LinkageError e) {
            return Double.NaN;
        }
    }

    /** Verdict line for one clock; a NaN reading means the mod is absent and the check is skipped. */
    private static void logClock(String name, String mod, double value, String details, boolean ok) {
        // NaN is the absence marker from readClock, so a missing mod produces a skip line rather
        // than OK or FAIL.
        if (Double.isNaN(value)) {
            log("clock {} {}: mod absent, skipped", mod, name);
        } else {
            log("clock {} {}: {} {}", mod, name, details, ok ? "OK" : "FAIL");
        }
    }

    /** Held pause: the clocks must not have moved at all. */
    private static void checkClockHeld(double gecko, double geckoNow, double iris, double irisNow) {
        // Exact equality: after 40 ticks of a held pause any rise at all fails.
        logClock("paused 40 ticks", "geckolib", geckoNow, gecko + " -> " + geckoNow, gecko == geckoNow);
        logClock("paused 40 ticks", "iris", irisNow, iris + " -> " + irisNow, iris == irisNow);
    }

    /**
     * Backward seek: the global clock must have risen by at least 10 ticks, and so must
     * the entity clock when a GeckoLib entity was rendered.
     */
    private static void checkClockBackSeek(double gecko, double geckoNow, double entity, double entityNow) {
        // The sample was taken at step 8 just before seek(20), and this runs about 30 ticks later,
        // so a clock that kept rising through the backward seek passes while one that was reset or
        // frozen by it fails.
        logClock("after seek back", "geckolib", geckoNow, gecko + " -> " + geckoNow, geckoNow - gecko >= 10.0);
        // A negative entity reading on either side means no entity frame time was recorded, so the
        // entity comparison would be meaningless.
        if (Double.isNaN(geckoNow) || entity < 0.0 || entityNow < 0.0) {
            log("clock geckolib entity after seek back: no entity rendered, skipped");
        } else {
            logClock("entity after seek back", "geckolib", entityNow, entity + " -> " + entityNow,
                    entityNow - entity >= 10.0);
        }
    }

    /**
     * Rise over a played span, which must match the played ticks within a tolerance
     * widened by the playback step at both ends of the span.
     */
    private static void checkClockRise(String name, int ticks, int firstStep, int lastStep,
                                       double gecko, double geckoNow, double iris, double irisNow) {
        // Example: 20 ticks played with firstStep 2 and lastStep 2 gives min 20 − 6 = 14 and max
        // 20 + 6 = 26; a larger final step loosens the lower bound and a larger first step the
        // upper one.
        double min = ticks - CLOCK_TOLERANCE * lastStep;
        double max = ticks + CLOCK_TOLERANCE * firstStep;
        double geckoRise = geckoNow - gecko;
        // The shader timer counts seconds, so its rise is converted to ticks at 20 per second: a
        // 1.0 s rise becomes 20 ticks.
        double irisRise = (irisNow - iris) * 20.0;
        logClock(name, "geckolib", geckoNow, "rose " + geckoRise + " for " + ticks + " ticks",
                geckoRise >= min && geckoRise <= max);
        logClock(name, "iris", irisNow, "rose " + irisRise + " for " + ticks + " ticks",
                irisRise >= min && irisRise <= max);
    }

    /** Samples both clocks while an export runs past tick 20: the first sample, then the latest. */
    private static void sampleExportClocks() {
        ReplaySession s = ReplaySession.current();
        // Samples only while an export runs and once the cursor is past 20, the export's first
        // tick, so the start-up frames are left out.
        if (s == null || !VideoExporter.isActive() || s.playback().cursor() <= 20) {
            return;
        }
        // The first qualifying call fixes the start sample; each call, including that one, then
        // overwrites the latest sample.
        if (exportClockFirst < 0) {
            exportClockFirst = s.playback().cursor();
            exportClockGecko[0] = geckoClock();
            exportClockIris[0] = irisClock();
        }
        exportClockLast = s.playback().cursor();
        exportClockGecko[1] = geckoClock();
        exportClockIris[1] = irisClock();
    }

    /** Bed orientation of an entity, UP when it has none. */
    private static net.minecraft.core.Direction bedOrientation(net.minecraft.world.entity.LivingEntity entity) {
        // The entity returns null when it has no bed orientation; UP is substituted so the log
        // always prints a direction.
        net.minecraft.core.Direction direction = entity.getBedOrientation();
        return direction == null ? net.minecraft.core.Direction.UP : direction;
    }

    /** Freezes the day cycle of the local server. */
    private static void stopDayCycle(Minecraft mc) {
        // Only a local integrated server can be changed here; the rule is set on the server thread
        // through execute, and with time frozen the recorded world time stays still for the whole
        // run.
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        if (server != null) {
            server.execute(() -> server.getGameRules()
                    .set(net.minecraft.world.level.gamerules.GameRules.ADVANCE_TIME, false, server));
        }
    }

    private static void log(String message, Object... args) {
        // The message becomes a logger pattern, so any {} in it is filled from args in order.
        com.sytelix.justreplay.JustReplay.LOGGER.info("SELFTEST " + message, args);
    }

    private static boolean atMenu(Minecraft mc) {
        // True only back at a menu with no world loaded, no overlay and a screen that is not one
        // of the loading or progress screens, which is the state steps 0, 4 and 16 wait for before
        // opening a world or replay.
        return mc.level == null && mc.getOverlay() == null
                && mc.screen != null
                && !(mc.screen instanceof net.minecraft.client.gui.screens.GenericMessageScreen)
                && !(mc.screen instanceof net.minecraft.client.gui.screens.ProgressScreen)
                && !(mc.screen instanceof net.minecraft.client.gui.screens.LevelLoadingScreen)
                && !(mc.screen instanceof net.minecraft.client.gui.screens.LevelLoadingScreen);
    }

    private static void next(int delay) {
        // With delay d, tick() returns early on the next d ticks and runs the new step on the tick
        // after them: next(20) runs the new step 21 ticks later.
        step++;
        wait = delay;
    }

    private static void go(int target, int delay) {
        // Same wait rule as next(), used to leave the linear order, for example 7 to 60 or 58 back
        // to 13.
        step = target;
        wait = delay;
    }

    /** Remembers the user's export settings so the test can run at its own and then put them back. */
    private static void saveUserConfig() {
        // Step 0 calls this on every tick until the menu is ready; the guard keeps the first read,
        // before the test changes anything, from being overwritten.
        if (savedCrf >= 0) {
            return;
        }
        savedCrf = JRConfig.EXPORT_CRF.get();
        savedFps = JRConfig.EXPORT_FPS.get();
        savedResolution = JRConfig.EXPORT_RESOLUTION.get();
        savedMode = JRConfig.EDITOR_MODE.get();
        log("saved user export settings: {} fps, CRF {}, {}", savedFps, savedCrf, savedResolution);
    }

    private static void restoreUserConfig() {
        // Nothing saved means the test never changed the settings, so there is nothing to put
        // back.
        if (savedCrf < 0) {
            return;
        }
        JRConfig.EXPORT_CRF.set(savedCrf);
        JRConfig.EXPORT_FPS.set(savedFps);
        JRConfig.EXPORT_RESOLUTION.set(savedResolution);
        JRConfig.EDITOR_MODE.set(savedMode);
        // Writes the config file so the restored values persist, not only the in-memory ones.
        JRConfig.SPEC.save();
        log("restored user export settings: {} fps, CRF {}, {}", savedFps, savedCrf, savedResolution);
    }

    /**
     * Reports a failure, turns the replay buffer off, puts the user's settings back,
     * deletes the flag and stops the client.
     */
    private static void fail(Minecraft mc, String reason, Throwable cause) {
        com.sytelix.justreplay.JustReplay.LOGGER.error(
                "SELFTEST FAIL at step " + step + ": " + reason, cause);
        // Step 100 makes tick() return before the watchdog and run(), so nothing else happens
        // while the client shuts down.
        step = 100;
        // The buffer was switched on at step 0; turning it off here keeps the test's setting from
        // outliving the run.
        JRConfig.REPLAY_BUFFER.set(false);
        restoreUserConfig();
        try {
            Files.deleteIfExists(FLAG);
        } catch (java.io.IOException e) {
            com.sytelix.justreplay.JustReplay.LOGGER.warn("SELFTEST cannot delete {}", FLAG, e);
        }
        // Stops the client, so a failed run ends the session just like a completed one.
        mc.stop();
    }

    /** Stall limit for the current step: longer at the start and while an export runs. */
    private static long stallLimit() {
        // Step 0 spans game start-up and world creation, and exports encode video, so both get 20
        // × 60,000 = 1,200,000 ms; every other step gets 300,000 ms.
        return step == 0 || VideoExporter.isActive() ? 20 * 60_000L : STALL_MILLIS;
    }

    /** Fails when a replay closed without ever starting its playback. */
    private static void failIfReplayDied(Minecraft mc) {
        // isOpening covers a replay that is still loading.
        if (ReplaySession.current() == null && !ReplaySession.isOpening()) {
            // Steps 5 and 17 call this on every tick that the replay is not yet running with a
            // player, so the run fails as soon as the session is neither current nor opening.
            fail(mc, "the replay closed before its playback started", null);
        }
    }

    private static void shot(Minecraft mc, String name) {
        // Saved as selftest-<name>.png; the callback logs the name once the capture has been
        // handled.
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, "selftest-" + name + ".png",
                mc.getMainRenderTarget(), 1, c -> log("screenshot {}", name));
    }

    /**
     * Hook to be called once per client tick; does nothing unless the test is enabled.
     */
    public static void tick(Minecraft mc) {
        if (!ENABLED) {
            return;
        }
        // Keep the test running when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        // An open pause screen would freeze the script: close it on sight.
        if (mc.screen instanceof net.minecraft.client.gui.screens.PauseScreen) {
            mc.setScreen(null);
        }
        // Terminal state; the focus and pause-screen handling above still run so the client can
        // close.
        if (step == 100) {
            return;
        }
        // Stall watchdog: a step that does not move within the limit is a hang.
        long now = net.minecraft.util.Util.getMillis();
        // Any change of step resets the timer, so a step may loop for a long time as long as it
        // eventually advances.
        if (step != watchedStep) {
            watchedStep = step;
            watchedSince = now;
        } else if (now - watchedSince > stallLimit()) {
            fail(mc, "stalled for " + (now - watchedSince) / 1000
                    + " s, screen=" + mc.screen + " level=" + mc.level, null);
            return;
        }
        // Reads the GeckoLib clock on every tick of a running replay.
        if (Mods.loaded("geckolib") && ReplaySession.isRunning()) {
            geckoClock();
        }
        // The watchdog keeps running during waits, so a wait longer than the stall limit would
        // itself fail the run.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            // Any exception or error from a step ends the whole run through fail(), with the step
            // number in the message.
            run(mc);
        } catch (Throwable t) {
            fail(mc, t.toString(), t);
        }
    }

    private static void run(Minecraft mc) throws Exception {
        // Null before the world loads; steps that use it run only after step 1 has seen a player,
        // and during a replay it is the camera player.
        LocalPlayer p = mc.player;
        switch (step) {
            // Repeats on every tick until atMenu is true, so creation happens once the title
            // screen is ready.
            case 0 -> {
                saveUserConfig();
                if (atMenu(mc)) {
                    // Short replay buffer window for the clip test.
                    System.setProperty("justreplay.bufferWindowTicks", "160");
                    // Enabled before the world exists so the replay buffer records from the start
                    // and holds a clip by tick 200.
                    JRConfig.REPLAY_BUFFER.set(true);
                    var source = mc.getLevelSource();
                    // Removes a leftover world from an earlier run before creating a new one with
                    // the same name.
                    if (source.levelExists(WORLD)) {
                        try (var access = source.createAccess(WORLD)) {
                            access.deleteLevel();
                        }
                    }
                    // A creative world on peaceful difficulty, so the summoned mobs are not
                    // hostile to the player during the scripted recording.
                    net.minecraft.world.level.LevelSettings settings =
                            new net.minecraft.world.level.LevelSettings(WORLD,
                                    net.minecraft.world.level.GameType.CREATIVE,
                                    new net.minecraft.world.level.LevelSettings.DifficultySettings(
                                            net.minecraft.world.Difficulty.PEACEFUL, false, false),
                                    true, net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
                    // A fixed seed of 42 with the flat preset, no structures and no bonus chest
                    // gives the same terrain on every run.
                    mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                            new net.minecraft.world.level.levelgen.WorldOptions(42, false, false),
                            registries -> registries
                                    .lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                                    .getOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
                                    .value()
                                    .createWorldDimensions(),
                            mc.screen);
                    log("world requested");
                    next(20);
                }
            }
            case 1 -> {
                // Loops until the world has a player and a level; the watchdog still guards the
                // wait.
                if (p != null && mc.level != null) {
                    // Close any screen still open after 200 ticks in the world.
                    if (mc.screen != null && ++settle > 200) {
                        log("closing screen {}", mc.screen.getClass().getName());
                        mc.setScreen(null);
                    }
                    if (mc.screen == null) {
                        log("in world at {}", p.position());
                        // Frozen time keeps the recorded day time steady for the weather and time
                        // checks at steps 54–56.
                        stopDayCycle(mc);
                        next(60);
                    }
                }
            }
            case 2 -> {
                // World set-up through commands.
                p.connection.sendCommand("summon minecraft:pig ~4 ~ ~2");
                p.connection.sendCommand("summon minecraft:villager ~-3 ~ ~3");
                // A block next to the player.
                p.connection.sendCommand("setblock ~2 ~ ~ minecraft:gold_block");
                // A modded mob, when the mod is present.
                p.connection.sendCommand("summon mowziesmobs:foliaath ~-4 ~ ~-3");
                // Read before the recording starts, so later steps can find these blocks from a
                // fixed point.
                modsBase = p.blockPosition();
                Mods.prepare(mc);
                // A stair block and a red bed for the seat and bed placement checks.
                stairPos = modsBase.offset(9, 0, 0);
                bedPos = modsBase.offset(9, 0, -3);
                p.connection.sendCommand(String.format(
                        "setblock %d %d %d minecraft:oak_stairs[facing=west]",
                        stairPos.getX(), stairPos.getY(), stairPos.getZ()));
                // The head at the bed position, the foot one block north.
                p.connection.sendCommand(String.format(
                        "setblock %d %d %d minecraft:red_bed[facing=south,part=head]",
                        bedPos.getX(), bedPos.getY(), bedPos.getZ()));
                p.connection.sendCommand(String.format(
                        "setblock %d %d %d minecraft:red_bed[facing=south,part=foot]",
                        bedPos.getX(), bedPos.getY(), bedPos.getZ() - 1));
                if (Mods.loaded("bettercombat")) {
                    // A sword in hand for the combat mod's attack clicks.
                    p.connection.sendCommand("item replace entity @s weapon.mainhand with minecraft:iron_sword");
                }
                // The result is only logged; a failed start shows up later when Recorder.stop is
                // called.
                boolean started = com.sytelix.justreplay.record.Recorder.startManual();
                log("record started: {}", started);
                // Step 3 has no wait and runs on every tick until the clip save finishes.
                next(5);
            }
            case 3 -> {
                // Recording tick, or 0 when no recording is active; all scripted actions below are
                // keyed to it.
                int t = com.sytelix.justreplay.record.Recorder.active() != null
                        ? com.sytelix.justreplay.record.Recorder.active().tick() : 0;
                // No walking or jumping while the local emote plays.
                final boolean emoting = Mods.loaded("emotecraft") && t >= 40 && t < 100;
                if (t == 5) {
                    // Placed a few ticks into the recording so the block changes are in the
                    // recorded stream.
                    Mods.place(mc, p, modsBase);
                }
                // A local emote, stopped in place, then described while it plays.
                if (t == 40 && Mods.loaded("emotecraft")) {
                    // Horizontal speed is zeroed while vertical speed is kept, so the player stops
                    // drifting but can still land.
                    p.setDeltaMovement(0.0, p.getDeltaMovement().y, 0.0);
                    log("local emote started: {}", EmotecraftCompat.playLocal("waving"));
                }
                if (t == 60 && Mods.loaded("emotecraft")) {
                    log("local emote at recording tick 60: {}", EmotecraftCompat.describe(p));
                }
                // continuous, deterministic movement and rotation
                if (!emoting) {
                    // Turning 4 degrees per tick completes a circle every 90 ticks, and the motion
                    // of 0.25 along the facing makes the player walk in a loop.
                    p.setYRot(p.getYRot() + 4f);
                    p.setYHeadRot(p.getYRot());
                    Vec3 look = Vec3.directionFromRotation(0, p.getYRot()).scale(0.25);
                    p.setDeltaMovement(look.x, p.getDeltaMovement().y, look.z);
                }
                // A jump every 40 recorded ticks, only from the ground; t 40 and 80 fall in the
                // emote window and are skipped when the emote mod is loaded.
                if (t % 40 == 0 && p.onGround() && !emoting) {
                    p.jumpFromGround();
                }
                // Every 15 ticks an arm swing, or with the combat mod loaded a real
                // attack key click.
                if (t % 15 == 0) {
                    // t > 5 leaves out tick 0, and an open screen would take the key press, so the
                    // click is only sent with no screen.
                    if (Mods.loaded("bettercombat") && t > 5 && mc.screen == null) {
                        net.minecraft.client.KeyMapping.click(
                                ((com.sytelix.justreplay.mixin.KeyMappingAccessor) mc.options.keyAttack).justreplay$getKey());
                        log("attack click at recording tick {} holding {} aiming at {}",
                                t, p.getMainHandItem().getItem(),
                                mc.hitResult != null ? mc.hitResult.getType() : null);
                    } else {
                        p.swing(InteractionHand.MAIN_HAND);
                    }
                }
                // A bell sound and an anvil level event, counted later when heard in the replay.
                if (t == 30) {
                    // A seeded sound with seed 0, attributed to the player, so it goes into the
                    // recording as a local effect.
                    mc.level.playSeededSound(p, p.getX(), p.getY(), p.getZ(),
                            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL,
                            net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f, 0L);
                    mc.level.levelEvent(p, 1030, p.blockPosition(), 0);
                    log("local effects played at recording tick 30: a bell sound and an anvil level event");
                }
                if (t == 100) {
                    // a block changed during the recording
                    p.connection.sendCommand("setblock ~ ~3 ~ minecraft:diamond_block");
                }
                // Logs the recorder's last measured cost every 40 ticks while capture is active.
                if (t % 40 == 0 && com.sytelix.justreplay.record.Recorder.capturing() != null) {
                    log("recording cost: {}", com.sytelix.justreplay.record.Recorder.capturing().lastCost());
                }
                // One checkpoint taken under forced slow frames.
                if (t == 10 && com.sytelix.justreplay.record.Recorder.capturing() != null) {
                    // Started at tick 10; the outcome is read when the clip is verified after tick
                    // 200.
                    com.sytelix.justreplay.record.Recorder.capturing().startSlowCheckpointTest();
                }
                if (t >= 200 && clipSave == null) {
                    // Save the replay buffer after 200 recording ticks.
                    clipSave = com.sytelix.justreplay.record.Recorder.saveBuffer();
                    log("buffer save requested: {}", clipSave != null);
                    // A failed future makes isDone true on the next check, and verifyClip's join
                    // then throws, so the step still moves on with clip left null.
                    if (clipSave == null) {
                        clipSave = CompletableFuture.failedFuture(new IllegalStateException("no buffer"));
                    }
                }
                // Checked on every tick from 200 on, so the recording keeps running until the
                // asynchronous save completes.
                if (t >= 200 && clipSave.isDone()) {
                    verifyClip(mc);
                    // -1 marks that no capture was running; any non-negative count is logged as
                    // PASS.
                    int slowTicks = com.sytelix.justreplay.record.Recorder.capturing() != null
                            ? com.sytelix.justreplay.record.Recorder.capturing().slowCheckpointTicks() : -1;
                    log("checkpoint under forced slow frames: {} ({} ticks)", slowTicks >= 0 ? "PASS" : "FAIL", slowTicks);
                    // Stopping returns the replay folder, which the log below reads back to report
                    // packet count and file sizes.
                    replay = com.sytelix.justreplay.record.Recorder.stop();
                    log("record stopped: {} packets={} stream={} bytes checkpoints={} bytes in {} files",
                            replay,
                            com.sytelix.justreplay.format.ReplayStorage.readStream(replay).size(),
                            Files.size(replay.resolve("stream.bin.gz")),
                            folderSize(replay.resolve("checkpoints")),
                            com.sytelix.justreplay.format.Checkpoints.list(replay).length);
                    Mods.logCombat("recorded");
                    // Leaves the world and returns to the title screen, which step 4 waits for
                    // before opening the replay.
                    mc.level.disconnect(net.minecraft.network.chat.Component.empty());
                    mc.disconnect(new net.minecraft.client.gui.screens.TitleScreen(), false);
                    next(40);
                }
            }
            // Loops until the menu is back; culling is expected on outside a replay, and steps 6
            // and 8 expect it off while the replay plays.
            case 4 -> {
                if (atMenu(mc)) {
                    Mods.checkCulling("before the replay", true);
                    ReplaySession.open(replay, mc.screen);
                    log("replay opening");
                    next(40);
                }
            }
            case 5 -> {
                // Loops until the session runs with a player; otherwise failIfReplayDied ends the
                // run if the session went away.
                if (ReplaySession.isRunning() && p != null) {
                    next(60);
                } else {
                    failIfReplayDied(mc);
                }
            }
            case 6 -> {
                ReplaySession s = ReplaySession.current();
                logWorld(mc, s, "playing");
                log("mods while playing: {}", Mods.state(mc, s));
                Mods.checkCurios(mc, s, "at start");
                Mods.checkJadeAircraft(mc, "at start");
                Mods.checkImmersivePaintings("at start");
                Mods.checkCulling("during the replay", false);
                // Negative readings are clamped to 0 so the baseline never goes below zero.
                cullSkipped = Math.max(0, EntityCullingCompat.skippedEntityTicks());
                shot(mc, "1-playing");
                // pause, forward seek 60 -> 150 then backward 150 -> 20
                s.playback().seek(60);
                s.playback().setPaused(true);
                log("mods after seek to 60, paused: {}", Mods.state(mc, s));
                next(20);
            }
            case 7 -> {
                ReplaySession s = ReplaySession.current();
                log("mods 20 ticks later, still paused: {}", Mods.state(mc, s));
                shot(mc, "1b-paused60");
                // Animation clocks: the held pause is judged later against this sample.
                clockGecko = geckoClock();
                clockIris = irisClock();
                // Goes to step 60 after 40 more paused ticks, which compares the clocks against
                // this sample before resuming.
                go(60, 40);
            }
            // Reached from step 61 about 30 ticks after the seek to 150 made at step 60.
            case 8 -> {
                ReplaySession s = ReplaySession.current();
                logWorld(mc, s, "after forward seek");
                log("mods after forward seek: {}", Mods.state(mc, s));
                Mods.checkCurios(mc, s, "after forward seek");
                Mods.checkImmersivePaintings("after forward seek");
                // Culling was switched on during playback at step 60.
                Mods.checkCulling("after a toggle key press", false);
                Mods.checkCullingEntities(mc);
                shot(mc, "2-seek150");
                // Clock samples before the backward seek.
                clockGecko = geckoClock();
                // Sampled just before seek(20) so step 9 can see how the entity clock behaves
                // across a backward seek.
                clockEntity = com.sytelix.justreplay.compat.ReplayCompat.lastGeckoEntityFrameTime();
                s.playback().seek(20);
                next(30);
            }
            case 9 -> {
                ReplaySession s = ReplaySession.current();
                logWorld(mc, s, "after backward seek");
                Mods.checkCurios(mc, s, "after backward seek");
                Mods.checkJadeAircraft(mc, "after backward seek");
                shot(mc, "3-seek20");
                checkClockBackSeek(clockGecko, geckoClock(),
                        clockEntity, com.sytelix.justreplay.compat.ReplayCompat.lastGeckoEntityFrameTime());
                clockGecko = geckoClock();
                clockIris = irisClock();
                // The current playback step, at least 1, becomes the start width for the tolerance
                // of the speed check.
                clockStartStep = Math.max(1, s.playback().lastStep());
                // speed x2 advances two data ticks per client tick: verify over 10 ticks
                speedStart = s.playback().cursor();
                // At double speed the cursor should advance about twice the client ticks waited,
                // around 20 to 22 for the wait set by next(10).
                s.playback().changeSpeed(2);
                next(10);
            }
            case 10 -> {
                ReplaySession s = ReplaySession.current();
                log("speed x{}: cursor advanced {} ticks in 10 client ticks", s.playback().speed(),
                        s.playback().cursor() - speedStart);
                // The cursor gain is the tick count the clocks must match, with tolerance from the
                // first and last playback steps.
                checkClockRise("speed", s.playback().cursor() - speedStart,
                        clockStartStep, Math.max(1, s.playback().lastStep()),
                        clockGecko, geckoClock(), clockIris, irisClock());
                s.playback().resetSpeed();
                // forward seek that crosses a checkpoint, then a backward one below it
                s.playback().seek(190);
                s.playback().seek(130);
                logWorld(mc, s, "after checkpoint seek to 130");
                s.playback().seek(20);
                // The position is read after the jump, so the actors and camera keyframes below
                // are laid out around the recorder's spot.
                s.jumpToRecorder(mc);
                // a player actor moving between two keyframes, and a zombie actor
                Vec3 c = p.position();
                ReplayProject.ActorData player = new ReplayProject.ActorData();
                player.name = "Notch";
                player.mainHand = "minecraft:diamond_sword";
                // The first actor moves 6 blocks east between ticks 20 and 120 at a fixed yaw of
                // 90, while the zombie has a single keyframe at tick 20.
                player.keyframes.add(new ReplayProject.ActorKeyframe(20,
                        c.x + 2, c.y, c.z + 2, 90f, 0f));
                player.keyframes.add(new ReplayProject.ActorKeyframe(120,
                        c.x + 8, c.y, c.z + 2, 90f, 0f));
                ReplayProject.ActorData zombie = new ReplayProject.ActorData();
                zombie.type = "minecraft:zombie";
                zombie.name = "Bob";
                zombie.keyframes.add(new ReplayProject.ActorKeyframe(20,
                        c.x - 2, c.y, c.z + 2, 0f, 0f));
                s.project().actors.add(player);
                s.project().actors.add(zombie);
                // a modded entity actor
                ReplayProject.ActorData modded = new ReplayProject.ActorData();
                modded.type = "mowziesmobs:foliaath";
                modded.keyframes.add(new ReplayProject.ActorKeyframe(20,
                        c.x, c.y, c.z + 4, 180f, 0f));
                s.project().actors.add(modded);
                // actions: aggression, hurt, wave, emotes, a walk and a follow
                zombie.actions.add(new ReplayProject.ActorAction(30, ActionType.AGGRESSIVE, 60, ""));
                zombie.actions.add(new ReplayProject.ActorAction(50, ActionType.HURT, 0, ""));
                player.actions.add(new ReplayProject.ActorAction(25, ActionType.WAVE, 40, ""));
                if (Mods.loaded("emotecraft")) {
                    player.actions.add(new ReplayProject.ActorAction(70, ActionType.EMOTE, 60, "waving"));
                }
                // Null when the library has no emote with this id, and then the custom emote
                // action and its sample log are skipped.
                var customEmote = com.sytelix.justreplay.editor.EmoteLibrary.get("example_emotes:wave");
                if (customEmote != null) {
                    zombie.actions.add(new ReplayProject.ActorAction(90, ActionType.CUSTOM_EMOTE, 40,
                            "example_emotes:wave"));
                    // Samples the custom emote's pose at tick 5.
                    double[][] pose = com.sytelix.justreplay.editor.EmoteLibrary.sample(customEmote, 5.0);
                    // The bone enum's ordinal selects the row of the sampled pose and index 2 its
                    // z rotation, printed in radians to three decimals.
                    log("custom emote {} right arm zRot at tick 5 = {} rad ({} emotes listed)",
                            customEmote.id,
                            String.format(java.util.Locale.ROOT, "%.3f",
                                    pose[com.sytelix.justreplay.editor.EmoteLibrary.Bone.RIGHT_ARM.ordinal()][2]),
                            com.sytelix.justreplay.editor.EmoteLibrary.list().size());
                }
                // a walk to a point beside the keyframed path
                player.actions.add(new ReplayProject.ActorAction(30, ActionType.WALK_TO, 0,
                        String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", c.x + 2, c.y, c.z + 8)));
                zombie.actions.add(new ReplayProject.ActorAction(60, ActionType.FOLLOW, 0, "recorder|2"));
                // a model actor loaded from a bbmodel file
                ReplayProject.ActorData model = new ReplayProject.ActorData();
                model.type = "model";
                model.model = "example.bbmodel";
                model.modelAnimation = "walk";
                model.keyframes.add(new ReplayProject.ActorKeyframe(20,
                        c.x + 4, c.y, c.z + 4, 180f, 0f));
                s.project().actors.add(model);
                // a camera path above the player: flown over the actors
                s.project().selected().keyframes.add(new ReplayProject.CameraKeyframe(20,
                        c.x - 6, c.y + 3, c.z - 6, -45f, 20f, 0f, 70f));
                s.project().selected().keyframes.add(new ReplayProject.CameraKeyframe(80,
                        c.x + 6, c.y + 4, c.z - 6, 45f, 25f, 10f, 60f));
                s.project().selected().keyframes.add(new ReplayProject.CameraKeyframe(140,
                        c.x + 6, c.y + 2, c.z + 8, 160f, 10f, 0f, 70f));
                s.saveProject();
                s.setCameraPath(true);
                s.playback().setPaused(false);
                next(60);
            }
            case 11 -> {
                ReplaySession s = ReplaySession.current();
                logWorld(mc, s, "camera path + actors");
                // Lists each actor's spawned entity, or missing when entityOf returns null.
                for (ReplayProject.ActorData a : s.project().actors) {
                    net.minecraft.world.entity.Entity e = s.actors().entityOf(a);
                    log("actor {} -> {}", a.type, e == null ? "missing"
                            : e.getClass().getSimpleName() + " @ " + e.position());
                    if (e instanceof net.minecraft.world.entity.player.Player) {
                        log("actor {} emote at cursor {}: {}", a.name,
                                s.playback().cursor(), EmotecraftCompat.describe(e));
                    }
                }
                shot(mc, "4-path-actors");
                // Every curve and timing combination, sampled at t=50.
                for (String curve : new String[]{"CATMULL_ROM", "BEZIER", "LINEAR"}) {
                    for (String timing : new String[]{"CONSTANT_SPEED", "KEYFRAMES"}) {
                        s.project().selected().curve = curve;
                        s.project().selected().timing = timing;
                        double[] a = com.sytelix.justreplay.editor.CameraPath.of(s.project()).sample(50);
                        log("path {} {} at t=50: {} {} {}", curve, timing, a[0], a[1], a[2]);
                    }
                }
                s.project().selected().curve = "BEZIER";
                s.project().selected().timing = "CONSTANT_SPEED";
                s.setCameraPath(false);
                // Cut track: the cuts decide which camera plays.
                net.minecraft.world.entity.Entity recorder = s.findRecorder(mc);
                ReplayProject pr = s.project();
                ReplayProject.Camera path = pr.selected();
                // One fixed camera and one following the recorder.
                ReplayProject.Camera fixed = new ReplayProject.Camera("Wide", "STATIC");
                ReplayProject.CameraKeyframe first = path.keyframes.get(0);
                fixed.x = first.x + 6;
                fixed.y = first.y + 7;
                fixed.z = first.z - 4;
                fixed.pitch = 40;
                pr.cameras.add(fixed);
                ReplayProject.Camera follow = new ReplayProject.Camera("Follow", "FOLLOW");
                // Without a recorder the follow camera is added with no target set.
                if (recorder != null) {
                    follow.target = recorder.getUUID().toString();
                }
                pr.cameras.add(follow);
                // path to fixed over 10 ticks, then fixed to the follow cam
                pr.cutTo(20, path, 0);
                pr.cutTo(45, fixed, 10);
                pr.cutTo(65, follow, 0);
                pr.cutsEnd = 80;
                // Samples fall in each segment: 30 on the path, 50 and 60 on the fixed camera, 70
                // on the follow camera; null is logged as none.
                for (double t : new double[]{30, 50, 60, 70}) {
                    double[] a = CameraRig.sampleProject(pr, t, 0f, false);
                    log("cuts at t={}: {}", t, a == null ? "none"
                            : a[0] + " " + a[1] + " " + a[2] + " yaw " + a[3]);
                }
                int[] range = pr.exportRange(s.playback().duration());
                log("cut track: {} cuts, export range {}..{}", pr.cuts.size(), range[0], range[1]);
                s.saveProject();
                if (recorder != null) {
                    // Spectating is started and stopped within the same tick; the log between them
                    // records whether it became active and which entity is the camera.
                    s.spectate().start(mc, recorder, true);
                }
                log("spectating recorder: {} camera entity={}", s.spectate().isActive(),
                        mc.getCameraEntity() == null ? "none" : mc.getCameraEntity().getClass().getSimpleName());
                s.spectate().stop(mc);
                // The first editor opens in advanced mode; step 12 reopens it in simple mode.
                JRConfig.EDITOR_MODE.set(JRConfig.EditorMode.ADVANCED);
                // The beep clip is added before the editor opens, so the editor shows the new
                // audio track.
                addBeepClip(s);
                mc.setScreen(new EditorScreen(s));
                next(10);
            }
            case 12 -> {
                // Runs with the editor open; the registry ids of the replay are put back
                // afterwards whatever the check did.
                checkRegistryCompletion(ReplaySession.current());
                log("replay version check: {}", VersionCheck.selfTest() ? "OK" : "FAIL");
                shot(mc, "5-editor");
                // The editor again in simple mode.
                JRConfig.EDITOR_MODE.set(JRConfig.EditorMode.SIMPLE);
                mc.setScreen(new EditorScreen(ReplaySession.current()));
                // Goes to step 30, which casts mc.screen to EditorScreen, so the editor opened
                // just above must still be showing then.
                go(30, 10);
            }
            // Reached from step 58 after the placement, effects and overlay checks, so the export
            // includes the actors, beep clips, effects and overlays added so far.
            case 13 -> {
                // Export with no screen open and the camera path off.
                mc.setScreen(null);
                ReplaySession s = ReplaySession.current();
                s.setCameraPath(false);
                // Deleting any earlier file means the existence check at step 15 reflects only
                // this export.
                java.nio.file.Files.deleteIfExists(
                        com.sytelix.justreplay.format.ReplayStorage.exportRoot().resolve("selftest.mp4"));
                // Fixed export settings for the test; the user's are put back at the end.
                JRConfig.EXPORT_CRF.set(18);
                JRConfig.EXPORT_FPS.set(60);
                JRConfig.EXPORT_RESOLUTION.set(com.sytelix.justreplay.export.ExportResolution.FULL_HD_1080);
                // Resets the overlay frame counter that step 15 reports for this export.
                com.sytelix.justreplay.editor.overlay.OverlayRenderer.resetExportFrames();
                // Exports ticks 20 to 80; a null result means the export started, otherwise its
                // message is logged.
                Component error = VideoExporter.start(s, 20, 80, "selftest");
                log("export start error={}", error == null ? "none" : error.getString());
                next(1);
            }
            case 14 -> {
                // Polled every tick with no wait, sampling the clocks until the exporter reports
                // it is no longer active.
                sampleExportClocks();
                if (!VideoExporter.isActive()) {
                    next(200);
                }
            }
            case 15 -> {
                java.nio.file.Path mp4 = com.sytelix.justreplay.format.ReplayStorage.exportRoot()
                        .resolve("selftest.mp4");
                log("export file exists={} size={}", java.nio.file.Files.exists(mp4),
                        java.nio.file.Files.exists(mp4) ? java.nio.file.Files.size(mp4) : 0);
                // Two clips are expected because addBeepClip split the beep at tick 40 into two
                // clips on one track.
                log("export audio clips mixed={} (expected 2), audio mux log={}",
                        com.sytelix.justreplay.export.ExportAudio.lastMixedClips(),
                        java.nio.file.Files.exists(com.sytelix.justreplay.format.ReplayStorage
                                .exportRoot().resolve("selftest.mp4.audio.log")));
                log("mods after export: {}", Mods.state(mc, ReplaySession.current()));
                if (exportClockFirst < 0) {
                    log("clock export: no sample while the export ran FAIL");
                } else {
                    // Both ends use a step of 1: if samples were taken at cursors 25 and 80, 55
                    // ticks are judged against 52 to 58.
                    checkClockRise("export", exportClockLast - exportClockFirst, 1, 1,
                            exportClockGecko[0], exportClockGecko[1],
                            exportClockIris[0], exportClockIris[1]);
                }
                // The bell, anvil and the recorder's own footsteps must each have been heard at
                // least once during the replay for OK.
                log("local effects heard in the replay: bell={} anvil={} footsteps={} of which the recording player's own={} -> {}",
                        localBell, localAnvil, replaySteps, recorderSteps,
                        localBell > 0 && localAnvil > 0 && recorderSteps > 0 ? "OK" : "FAIL");
                // Count of export frames that carried an overlay.
                log("export frames showing overlays: {} ({} overlays in the project)",
                        com.sytelix.justreplay.editor.overlay.OverlayRenderer.exportFrames(),
                        ReplaySession.current().project().overlays.size());
                mc.level.disconnect(net.minecraft.network.chat.Component.empty());
                mc.disconnect(new net.minecraft.client.gui.screens.TitleScreen(), false);
                next(60);
            }
            case 16 -> {
                if (atMenu(mc)) {
                    Mods.checkCulling("after leaving the replay", true);
                    // Without a buffer clip the clip steps 17 and 18 are skipped and the run goes
                    // straight to step 19.
                    if (clip == null) {
                        step = 19;
                        return;
                    }
                    ReplaySession.open(clip, mc.screen);
                    log("buffer clip opening");
                    next(40);
                }
            }
            case 17 -> {
                if (ReplaySession.isRunning() && p != null) {
                    next(60);
                } else {
                    failIfReplayDied(mc);
                }
            }
            case 18 -> {
                ReplaySession s = ReplaySession.current();
                logWorld(mc, s, "buffer clip playing");
                shot(mc, "6-buffer-clip");
                // Seek forward near the end of the clip, then back near its start.
                s.playback().seek(Math.max(0, s.playback().duration() - 10));
                logWorld(mc, s, "buffer clip after forward seek");
                s.playback().seek(5);
                logWorld(mc, s, "buffer clip after backward seek");
                mc.level.disconnect(net.minecraft.network.chat.Component.empty());
                mc.disconnect(new net.minecraft.client.gui.screens.TitleScreen(), false);
                next(60);
            }
            case 19 -> {
                // Normal end: the same cleanup as fail() but logged as DONE.
                JRConfig.REPLAY_BUFFER.set(false);
                restoreUserConfig();
                log("DONE");
                Files.deleteIfExists(FLAG);
                step = 100;
                mc.stop();
            }
            case 30 -> {
                shot(mc, "5b-editor-simple");
                ReplaySession s = ReplaySession.current();
                // Paused so the placement preview and the stair stay still for the screenshots.
                s.playback().setPaused(true);
                s.setCameraPath(false);
                // Camera west of the stair, facing it.
                Playback.placeCamera(p,
                        new Vec3(stairPos.getX() - 5.5, stairPos.getY() + 3, stairPos.getZ() + 0.5),
                        -90f, 40f);
                placed = new ReplayProject.ActorData();
                placed.type = "minecraft:villager";
                placed.name = "Placed";
                s.project().actors.add(placed);
                // Relies on step 12 having left an EditorScreen open; the PLACE kind puts the new
                // actor with the tool.
                PlacementTool.start((com.sytelix.justreplay.gui.EditorScreen) mc.screen, s, placed,
                        ActorPlacement.Kind.PLACE, true);
                log("placement started: active={} screen={}", PlacementTool.isActive(), mc.screen);
                next(15);
            }
            case 31 -> {
                ReplaySession s = ReplaySession.current();
                PlacementTool tool = PlacementTool.active();
                // The tool's preview entity for the placed actor, if one is spawned.
                net.minecraft.world.entity.Entity ghost = s.actors().entityOf(placed);
                log("placement preview: spot={} ghost={}",
                        tool == null ? "none" : tool.spot(),
                        ghost == null ? "missing" : ghost.position());
                shot(mc, "7-placement");
                next(2);
            }
            case 32 -> {
                ReplaySession s = ReplaySession.current();
                PlacementTool tool = PlacementTool.active();
                if (tool != null) {
                    // Confirms only when a tool is still active; if not, the log shows the
                    // keyframes the actor already has.
                    tool.confirm();
                }
                log("placement confirmed: keyframes={} first={} screen={} selected={}",
                        placed.keyframes.size(),
                        placed.keyframes.isEmpty() ? "none"
                                : placed.keyframes.get(0).x + " " + placed.keyframes.get(0).y
                                        + " " + placed.keyframes.get(0).z + " yaw "
                                        + placed.keyframes.get(0).yaw,
                        mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(),
                        mc.screen instanceof com.sytelix.justreplay.gui.EditorScreen e
                                && e.selectedActor() != null ? e.selectedActor().name : "none");
                // Seat and bed placement: one player actor walks, follows and sits on the
                // stair, another lies in the bed.
                ReplayProject.ActorData sitter = new ReplayProject.ActorData();
                sitter.name = "Notch";
                ReplayProject.ActorData sleeper = new ReplayProject.ActorData();
                sleeper.name = "jeb_";
                s.project().actors.add(sitter);
                s.project().actors.add(sleeper);
                // The sitter's keyframe and actions sit just before the cursor: at cursor 40 the
                // keyframe is at 10, the walk at 15 and the follow at 30, each clamped at 0.
                int sitTick = s.playback().cursor();
                sitter.keyframes.add(new ReplayProject.ActorKeyframe(Math.max(0, sitTick - 30),
                        stairPos.getX() + 5.5, stairPos.getY(), stairPos.getZ() + 5.5, 0f, 0f));
                sitter.actions.add(new ReplayProject.ActorAction(Math.max(0, sitTick - 25),
                        ActionType.WALK_TO, 0,
                        String.format(java.util.Locale.ROOT, "%.2f %d %.2f",
                                stairPos.getX() + 9.5, stairPos.getY(), stairPos.getZ() + 0.5)));
                sitter.actions.add(new ReplayProject.ActorAction(Math.max(0, sitTick - 10),
                        ActionType.FOLLOW, 0, "recorder|2"));
                // sort() is called after the keyframe and actions are added and before placeAt
                // adds the seat action.
                sitter.sort();
                // The stair hit is on top of the block, at its centre plus half a block, facing
                // up.
                BlockHitResult stairHit = new BlockHitResult(
                        Vec3.atCenterOf(stairPos).add(0, 0.5, 0),
                        net.minecraft.core.Direction.UP, stairPos, false);
                // The bed hit is 0.06 above the block centre, just under the top of a bed, which
                // is 9/16 of a block high.
                BlockHitResult bedHit = new BlockHitResult(
                        Vec3.atCenterOf(bedPos).add(0, 0.06, 0),
                        net.minecraft.core.Direction.UP, bedPos, false);
                ActorPlacement.Spot seat = PlacementTool.placeAt(s, sitter,
                        ActorPlacement.Kind.SIT, stairHit, 0);
                seatSpot = seat;
                ActorPlacement.Spot bed = PlacementTool.placeAt(s, sleeper,
                        ActorPlacement.Kind.BED, bedHit, 0);
                log("seat on {}: {} actions={}", mc.level.getBlockState(stairPos), seat,
                        sitter.actions.size());
                log("bed at {}: {} actions={}", mc.level.getBlockState(bedPos), bed,
                        sleeper.actions.size());
                // The editor is closed so the screenshot at step 33 shows the world from the new
                // camera.
                mc.setScreen(null);
                // Camera beside the stair, looking back at the seat and the bed.
                Playback.placeCamera(p,
                        new Vec3(stairPos.getX() + 4.5, stairPos.getY() + 2, stairPos.getZ() + 2), 125f, 22f);
                next(40);
            }
            case 33 -> {
                ReplaySession s = ReplaySession.current();
                for (ReplayProject.ActorData a : s.project().actors) {
                    net.minecraft.world.entity.Entity e = s.actors().entityOf(a);
                    // The sitter is found by its name and its FOLLOW action, so the first actor
                    // carrying the same name, which has no FOLLOW action, is not measured.
                    if ("Notch".equals(a.name) && e != null && seatSpot != null
                            && a.actions.stream().anyMatch(x -> x.actionType() == ActionType.FOLLOW)) {
                        // The sitter must sit on the seat spot after its walk and follow.
                        double err = Math.max(
                                Math.hypot(e.getX() - seatSpot.x(), e.getZ() - seatSpot.z()),
                                Math.abs(e.getY() + 0.625 - seatSpot.y()));
                        log("seat after walk and follow: error {} blocks, pose {} -> {}",
                                String.format(java.util.Locale.ROOT, "%.3f", err), e.getPose(),
                                err < 0.05 && e.getPose() == net.minecraft.world.entity.Pose.SITTING ? "OK" : "FAIL");
                    }
                    if (a == placed || "Notch".equals(a.name) || "jeb_".equals(a.name)) {
                        log("placed actor {} -> {}", a.name, e == null ? "missing"
                                : e.getPose() + " @ " + e.position()
                                        + " yaw " + e.getYRot()
                                        + (e instanceof net.minecraft.world.entity.LivingEntity l
                                                ? " body " + l.yBodyRot + " bed " + bedOrientation(l) : ""));
                    }
                }
                // Every sleeping entity in the level, with its body yaw and bed orientation.
                for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
                    // Lists every sleeping living entity, not only the test actor, so a sleeper
                    // placed elsewhere also shows up.
                    if (e instanceof net.minecraft.world.entity.LivingEntity l
                            && l.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
                        log("sleeper {} body {} bed {} @ {}", e.getClass().getSimpleName(), l.yBodyRot,
                                bedOrientation(l), e.position());
                    }
                }
                shot(mc, "8-seat-bed");
                // Undo then redo, logging the actor count at each stage.
                ReplaySession us = ReplaySession.current();
                // Saved before the undo, and the actor count is read before, between and after
                // undo and redo.
                us.saveProject();
                int before = us.project().actors.size();
                boolean undone = us.undo();
                int afterUndo = us.project().actors.size();
                boolean redone = us.redo();
                log("undo/redo: actors {} -> {} -> {} (undo={} redo={})",
                        before, afterUndo, us.project().actors.size(), undone, redone);
                // Restarts the gallery at its first entry each time step 33 runs.
                galleryIndex = 0;
                go(40, 5);
            }
            case 34 -> {
                // effects() does one sub-step per call and sets `wait` itself, so step 34 repeats
                // until it returns true.
                if (effects(mc)) {
                    go(50, 5);
                }
            }
            // Gallery order: simple tabs, then advanced tabs, then help at index total, export at
            // total + 1, then back to step 34; with 5 simple and 7 advanced tabs, indices 0–11 are
            // tabs, 12 help, 13 export and 14 ends the loop.
            case 40 -> {
                // Screenshot gallery: every editor tab in both modes, then the help and
                // the export screens.
                ReplaySession gs = ReplaySession.current();
                // The mode is switched only to read each mode's tab list; the branch below sets
                // the mode for the screen it opens.
                JRConfig.EDITOR_MODE.set(JRConfig.EditorMode.SIMPLE);
                List<String> simpleTabs = EditorScreen.tabIds();
                JRConfig.EDITOR_MODE.set(JRConfig.EditorMode.ADVANCED);
                List<String> advancedTabs = EditorScreen.tabIds();
                int total = simpleTabs.size() + advancedTabs.size();
                if (galleryIndex < total) {
                    boolean simpleMode = galleryIndex < simpleTabs.size();
                    String id = simpleMode ? simpleTabs.get(galleryIndex)
                            : advancedTabs.get(galleryIndex - simpleTabs.size());
                    JRConfig.EDITOR_MODE.set(simpleMode
                            ? JRConfig.EditorMode.SIMPLE : JRConfig.EditorMode.ADVANCED);
                    EditorScreen editor = new EditorScreen(gs);
                    mc.setScreen(editor);
                    editor.showTabForTest(id);
                    galleryName = "ui-" + (simpleMode ? "simple-" : "advanced-") + id;
                    // Step 41 takes the screenshot 8 ticks later, when the screen has had time to
                    // draw, then returns here with the next index.
                    go(41, 8);
                } else if (galleryIndex == total) {
                    EditorScreen editor = new EditorScreen(gs);
                    mc.setScreen(editor);
                    editor.setHelpForTest(true);
                    galleryName = "ui-help";
                    go(41, 8);
                } else if (galleryIndex == total + 1) {
                    mc.setScreen(new ExportScreen(null, gs));
                    galleryName = "ui-export";
                    go(41, 8);
                } else {
                    mc.setScreen(null);
                    go(34, 5);
                }
            }
            case 41 -> {
                shot(mc, galleryName);
                galleryIndex++;
                go(40, 2);
            }
            case 50 -> {
                // Overlay check: test overlays around the base spot.
                overlays(mc, p);
                go(51, 20);
            }
            case 51 -> {
                ReplaySession s = ReplaySession.current();
                logOverlays(s, "overlays at cursor " + s.playback().cursor());
                shot(mc, "overlay-1");
                // Seek into the title's fade-in.
                s.playback().seek(25);
                go(52, 20);
            }
            case 52 -> {
                ReplaySession s = ReplaySession.current();
                logOverlays(s, "overlays during the fade, cursor " + s.playback().cursor());
                shot(mc, "overlay-2-fade");
                // Open the editor on the first overlay.
                s.playback().seek(40);
                com.sytelix.justreplay.gui.EditorScreen editor
                        = new com.sytelix.justreplay.gui.EditorScreen(s);
                mc.setScreen(editor);
                // Opens the first overlay in the project list; overlays() only removed the earlier
                // self-test ones, so an older overlay could come first.
                editor.openOverlay(s.project().overlays.get(0).id);
                go(53, 10);
            }
            case 53 -> {
                shot(mc, "ui-overlays-" + JRConfig.EDITOR_MODE.get().name().toLowerCase(Locale.ROOT));
                mc.setScreen(null);
                go(54, 5);
            }
            case 54 -> {
                // Time and weather override: fixed night and thunder, checked next, then
                // cleared so the recorded values come back.
                ReplaySession s = ReplaySession.current();
                // Logged before the override so the recorded values can be compared with the ones
                // after steps 55 and 56.
                logLevelWeather(mc, "world recorded");
                WorldSettings w = s.project().world;
                w.timeMode = "FIXED";
                // Day time 18000 with full rain and thunder, which step 55 expects to see in the
                // level.
                w.time = 18000;
                w.weather = "THUNDER";
                w.rain = 1f;
                w.thunder = 1f;
                s.saveProject();
                go(55, 10);
            }
            case 55 -> {
                logLevelWeather(mc, "world override (expect dayTime%24000=18000 rain=1 thunder=1)");
                shot(mc, "world-night-thunder");
                ReplaySession s = ReplaySession.current();
                // A fresh WorldSettings clears the override, and step 56 expects the recorded time
                // and weather back.
                s.project().world = new WorldSettings();
                s.saveProject();
                go(56, 10);
            }
            case 56 -> {
                logLevelWeather(mc, "world cleared (expect the recorded values back)");
                go(57, 5);
            }
            case 57 -> {
                // Entity edits: hide one loaded mob and move another, then check both
                // applied (render counters and sound gain).
                ReplaySession s = ReplaySession.current();
                hiddenMob = null;
                movedMob = null;
                // Takes the first two living entities that are neither the local player nor actor
                // entities, in rendering order.
                for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
                    if (e != mc.player && !com.sytelix.justreplay.editor.ActorManager.isActorEntity(e)
                            && e instanceof net.minecraft.world.entity.LivingEntity) {
                        if (hiddenMob == null) {
                            hiddenMob = e;
                        } else if (movedMob == null) {
                            movedMob = e;
                        }
                    }
                }
                // Baselines read before the edits are added, so step 58 counts only renders made
                // after them.
                skippedBefore = com.sytelix.justreplay.editor.EntityEdits.skippedRenders();
                offsetBefore = com.sytelix.justreplay.editor.EntityEdits.offsetRenders();
                if (hiddenMob != null) {
                    ReplayProject.EntityEdit hide = new ReplayProject.EntityEdit(
                            hiddenMob.getUUID().toString(), "test hidden");
                    hide.hidden = true;
                    s.project().entityEdits.add(hide);
                }
                if (movedMob != null) {
                    ReplayProject.EntityEdit move = new ReplayProject.EntityEdit(
                            movedMob.getUUID().toString(), "test moved");
                    // One offset keyframe at tick 0, in the same field order as actor keyframes: 2
                    // on y and 90 on yaw; with sound gain 2.5.
                    move.offsets.add(new ReplayProject.ActorKeyframe(0, 0, 2, 0, 90f, 0));
                    move.soundGain = 2.5f;
                    s.project().entityEdits.add(move);
                }
                log("entity edits: hidden {} moved {}", hiddenMob, movedMob);
                go(58, 20);
            }
            case 58 -> {
                ReplaySession s = ReplaySession.current();
                // A count that did not rise means the edit was not applied while rendering, which
                // the log marks FAIL only when that mob exists.
                int skipped = com.sytelix.justreplay.editor.EntityEdits.skippedRenders() - skippedBefore;
                int offset = com.sytelix.justreplay.editor.EntityEdits.offsetRenders() - offsetBefore;
                log("entity edits: skipped renders {} -> {}, offset renders {} -> {}",
                        skipped, hiddenMob != null && skipped <= 0 ? "FAIL" : "OK",
                        offset, movedMob != null && offset <= 0 ? "FAIL" : "OK");
                if (hiddenMob != null) {
                    float g = com.sytelix.justreplay.editor.EntityEdits.soundGainAt(
                            hiddenMob.getX(), hiddenMob.getY(), hiddenMob.getZ());
                    // The hidden mob must be fully muted, gain exactly 0, and the moved one must
                    // report 2.5 within 0.001.
                    log("entity edits: sound gain at the hidden mob {} -> {}", g, g == 0f ? "OK" : "FAIL");
                }
                if (movedMob != null) {
                    float g = com.sytelix.justreplay.editor.EntityEdits.soundGainAt(
                            movedMob.getX(), movedMob.getY(), movedMob.getZ());
                    log("entity edits: sound gain at the adjusted mob {} -> {}",
                            g, Math.abs(g - 2.5f) < 0.001f ? "OK" : "FAIL");
                }
                shot(mc, "entity-edits");
                // Edits are cleared so the export at step 13 does not include the hidden or moved
                // mobs.
                s.project().entityEdits.clear();
                hiddenMob = null;
                movedMob = null;
                go(13, 5);
            }
            case 60 -> {
                // Paused since step 6 plus the 40-tick wait from step 7, so the clocks must be
                // identical to step 7's samples.
                checkClockHeld(clockGecko, geckoClock(), clockIris, irisClock());
                ReplaySession s = ReplaySession.current();
                s.playback().setPaused(false);
                // Culling is switched on during playback, and step 8 expects it to report
                // disabled.
                if (Mods.loaded("entityculling")) {
                    // Culling switched on while the replay plays; step 8 checks the result.
                    EntityCullingCompat.setEnabled(true);
                }
                // Seek to 150 with playback running; step 61 takes the skipped-tick baseline three
                // ticks later.
                s.playback().seek(150);
                go(61, 3);
            }
            case 61 -> {
                // baseline of skipped entity ticks after the seek to 150, checked at step 8
                cullSkipped = Math.max(0, EntityCullingCompat.skippedEntityTicks());
                // Returns to step 8 about 30 ticks after the seek, where the clocks and culling
                // are checked.
                go(8, 27);
            }
            default -> {
            }
        }
    }

    /**
     * Effects check: the cinematic preset with a keyed vignette, a dissolve transition on
     * the cut at tick 65, and project fades. Returns true once every step has run.
     */
    private static boolean effects(Minecraft mc) {
        ReplaySession s = ReplaySession.current();
        ReplayProject project = s.project();
        // Each call runs one sub-step and sets `wait`; false until sub-step 4 has run, after which
        // every call returns true.
        switch (fxStep) {
            case 0 -> {
                mc.setScreen(null);
                s.setCameraPath(true);
                s.playback().setPaused(true);
                // Paused at 55, before the cut at 65 that gets the transition.
                s.playback().seek(55);
                // First screenshot with effects off.
                project.effectsEnabled = false;
                // Dissolve on the cut at tick 65.
                ReplayProject.Cut cut = project.cuts.get(project.cutIndexAt(65));
                cut.transition = TransitionType.DISSOLVE.name();
                cut.transitionTicks = 20;
                // Empties the effect list before the preset is added, so repeated runs do not
                // stack effects.
                project.effects.removeIf(e -> true);
                project.effects.addAll(FxPresets.CINEMATIC.build(""));
                // Key the vignette amount from 0.1 at tick 20 to 0.85 at tick 80.
                for (FxEffect e : project.effects) {
                    if (e.fxType() == FxType.VIGNETTE) {
                        FxParam amount = e.fxType().param("amount");
                        // Keys at 20 and 80; the log also reads tick 50, midway between them.
                        e.setKey(amount, 20, 0.10F);
                        e.setKey(amount, 80, 0.85F);
                        log("fx vignette keyed: t=20 {} t=50 {} t=80 {}",
                                e.value(amount, 20), e.value(amount, 50), e.value(amount, 80));
                    }
                }
                project.fadeIn = 10;
                project.fadeOut = 10;
                s.saveProject();
                log("fx shaders ready={} effects={} transition on cut {} = {} {}t",
                        FxEngine.ready(), project.effects.size(), cut.tick, cut.transition, cut.transitionTicks);
                // The audio blend, sampled mid-crossfade: the sum of the squares is 1.
                log("audio crossfade power at mid overlap: {}",
                        Math.pow(AudioMixer.crossfade(5, 100, 10, 0), 2)
                                + Math.pow(AudioMixer.crossfade(95, 100, 0, 10), 2));
                fxStep++;
                // `wait` is set directly because the outer step stays at 34 while these sub-steps
                // run.
                wait = 30;
            }
            case 1 -> {
                shot(mc, "fx-1-off");
                project.effectsEnabled = true;
                fxStep++;
                wait = 20;
            }
            case 2 -> {
                shot(mc, "fx-2-cinematic");
                // Cursor before the 65 cut: forward playback crosses it.
                s.playback().seek(58);
                s.playback().setPaused(false);
                fxStep++;
                // About a dozen ticks of playback from 58 cross the cut at 65; the log records
                // where the cursor actually was.
                wait = 12;
            }
            case 3 -> {
                shot(mc, "fx-3-dissolve-playing");
                log("fx dissolve screenshot at cursor {}", s.playback().cursor());
                s.playback().setPaused(true);
                // Seeking to 70 while paused checks how the dissolve looks when reached by a jump
                // rather than by playing.
                s.playback().seek(70);
                fxStep++;
                wait = 30;
            }
            case 4 -> {
                shot(mc, "fx-4-dissolve-after-seek");
                log("fx dissolve after seek at cursor {}", s.playback().cursor());
                s.setCameraPath(false);
                fxStep++;
                // fxStep becomes 5, so any later call falls to the default branch and returns true
                // at once.
                return true;
            }
            default -> {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the test overlays: a label on the recorder, a generated image sticker on the
     * gold block, a fixed title, and one anchored by aiming; then places the camera to
     * see them.
     */
    private static void overlays(Minecraft mc, LocalPlayer p) throws java.io.IOException {
        ReplaySession s = ReplaySession.current();
        mc.setScreen(null);
        s.setCameraPath(false);
        s.playback().setPaused(true);
        // Tick 40 lies inside every overlay's 20 to 80 window and the sticker's whole-replay
        // window.
        s.playback().seek(40);
        // Gradient disc sticker generated by the test.
        java.nio.file.Path png = com.sytelix.justreplay.editor.overlay.ImageLibrary.folder()
                .resolve("selftest-sticker.png");
        // A 64 × 64 image cleared to zero, filled pixel by pixel and written as the sticker file.
        try (com.mojang.blaze3d.platform.NativeImage image = new com.mojang.blaze3d.platform.NativeImage(64, 64, true)) {
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Distance from the image centre at 31.5: beyond 30 transparent, 26 to 30
                    // opaque white, inside a gradient with red from x × 4 and green from y × 4;
                    // pixel 31,31 gets red and green 124.
                    double d = Math.hypot(x - 31.5, y - 31.5);
                    int abgr = d > 30 ? 0x00000000 : d > 26 ? 0xFFFFFFFF
                            : 0xFFC80000 | ((y * 4) << 8) | (x * 4);
                    image.setPixelABGR(x, y, abgr);
                }
            }
            image.writeToFile(png);
        }
        // Reloads the library so the new sticker file is found by ImageLibrary.get at the end.
        com.sytelix.justreplay.editor.overlay.ImageLibrary.reload();

        // The label above the recorder, the sticker on the gold block two blocks east of
        // the base, the title at a fixed position.
        BlockPos base = modsBase != null ? modsBase : p.blockPosition();
        BlockPos gold = base.offset(2, 0, 0);
        int duration = s.playback().duration();

        Overlay label = new Overlay("TEXT");
        label.name = "Selftest label";
        label.text = "&6Just Replay\n&fself test";
        label.anchor = "ENTITY";
        label.target = "recorder";
        label.targetName = "Recorder";
        // Slightly above the recorder.
        label.setBase(Overlay.OFFSET_Y, 0.4F);
        label.start = 20;
        label.end = 80;
        label.fadeIn = 0;
        label.fadeOut = 0;
        // Scale keyed from 0.8 at tick 20 to 1.4 at tick 80, across the label's whole window.
        label.setKey(Overlay.SCALE, 20, 0.8F);
        label.setKey(Overlay.SCALE, 80, 1.4F);

        Overlay sticker = new Overlay("IMAGE");
        sticker.name = "Selftest sticker";
        sticker.image = png.getFileName().toString();
        sticker.anchor = "BLOCK";
        sticker.blockX = gold.getX();
        sticker.blockY = gold.getY();
        sticker.blockZ = gold.getZ();
        sticker.face = "UP";
        sticker.facing = "FLAT";
        sticker.width = 1.0F;
        sticker.start = 0;
        // The sticker shows for the whole replay, from 0 to the playback duration.
        sticker.end = duration;
        sticker.fadeIn = 0;
        sticker.fadeOut = 0;

        // A fixed title that fades in and out over 20 ticks.
        Overlay title = new Overlay("TEXT");
        title.name = "Selftest title";
        title.text = "&lFixed title\nfades in and out";
        title.anchor = "POSITION";
        title.x = base.getX() + 0.5;
        title.y = base.getY() + 3.5;
        title.z = base.getZ() + 4.5;
        title.facing = "FIXED";
        title.setBase(Overlay.YAW, 0F);
        title.throughWalls = true;
        title.fontSize = 0.4F;
        title.color = 0x5AB4FF;
        title.start = 20;
        title.end = 80;
        title.fadeIn = 20;
        title.fadeOut = 20;

        // Removes overlays from an earlier run by their Selftest name prefix before the new ones
        // are added.
        s.project().overlays.removeIf(o -> o.name.startsWith("Selftest"));
        s.project().overlays.add(label);
        s.project().overlays.add(sticker);
        s.project().overlays.add(title);
        // Fourth one, anchored by aiming at the gold block, as the placement tool does.
        Vec3 eye = new Vec3(base.getX() + 0.5, base.getY() + 4.6, base.getZ() - 4);
        Overlay aimed = new Overlay("TEXT");
        aimed.name = "Selftest aimed";
        aimed.text = "aimed";
        aimed.start = 20;
        aimed.end = 80;
        OverlayPlacementTool.anchorAt(s, aimed,
                eye, Vec3.atCenterOf(gold).subtract(eye), 4.0, true);
        s.project().overlays.add(aimed);
        s.saveProject();

        com.sytelix.justreplay.editor.overlay.ImageLibrary.Loaded loaded
                = com.sytelix.justreplay.editor.overlay.ImageLibrary.get(sticker.image);
        // Logs whether the sticker image loaded, and where the aimed overlay was anchored: block
        // coordinates and face when BLOCK, otherwise its target.
        log("overlays: {} in project, sticker image {}, aimed overlay anchored {} {}",
                s.project().overlays.size(),
                loaded == null ? "not loaded" : loaded.width() + "x" + loaded.height(),
                aimed.anchor, "BLOCK".equals(aimed.anchor)
                        ? aimed.blockX + " " + aimed.blockY + " " + aimed.blockZ + " " + aimed.face
                        : aimed.target);

        // Camera four blocks north of the base, facing south.
        Playback.placeCamera(p, new Vec3(base.getX() + 0.5, base.getY() + 3, base.getZ() - 4), 0f, 25f);
    }

    /** Logs every overlay's world position and fade for the current cursor. */
    private static void logOverlays(ReplaySession s, String label) {
        // The cursor is used as the time for both the position and the fade; a null position is
        // logged as unresolved.
        double time = s.playback().cursor();
        StringBuilder sb = new StringBuilder();
        for (Overlay o : s.project().overlays) {
            Vec3 at = OverlayRenderer.position(s, o, time, 0);
            sb.append(String.format(java.util.Locale.ROOT, "[%s %s %s at %s fade %.2f] ",
                    o.displayName(), o.type, o.anchor,
                    at == null ? "unresolved" : String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", at.x, at.y, at.z),
                    o.fade(time)));
        }
        log("{}: drawn last frame={} {}", label, OverlayRenderer.lastDrawn(), sb);
    }

    /** A one-second 440 Hz tone as a WAV file, placed as a clip on a test audio track. */
    private static void addBeepClip(ReplaySession s) throws java.io.IOException {
        java.nio.file.Path wav = com.sytelix.justreplay.editor.audio.AudioLibrary.folder()
                .resolve("selftest-beep.wav");
        // Mono 16-bit samples at 44100 Hz for one second, so 44 header bytes plus 88,200 data
        // bytes give 88,244 in all.
        int rate = 44100;
        int frames = rate; // one second
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(44 + frames * 2)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size, here 88,236; the fmt chunk gives PCM, one
        // channel, the rate, 88,200 bytes per second, 2-byte frames and 16 bits.
        data.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .putInt(36 + frames * 2)
                .put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // Half-scale sine: peaks near ±16384 out of 32767.
            data.putShort((short) Math.round(
                    Math.sin(2 * Math.PI * 440 * i / rate) * 0.5 * 32767));
        }
        java.nio.file.Files.write(wav, data.array());

        com.sytelix.justreplay.editor.audio.AudioPcm pcm
                = com.sytelix.justreplay.editor.audio.AudioLibrary.getBlocking(wav.getFileName().toString());
        log("beep decoded: {} frames at 48 kHz ({} ticks), peak {}",
                pcm == null ? -1 : pcm.frames,
                pcm == null ? 0 : pcm.lengthTicks(),
                pcm == null ? 0f : pcm.peak(0, pcm.frames));

        com.sytelix.justreplay.editor.audio.AudioTrack track
                = new com.sytelix.justreplay.editor.audio.AudioTrack("Selftest");
        // The clip starts at tick 30 and runs for the decoded length, or 20 ticks when decoding
        // returned null.
        com.sytelix.justreplay.editor.audio.AudioClip clip
                = new com.sytelix.justreplay.editor.audio.AudioClip(wav.getFileName().toString(),
                        30, pcm == null ? 20 : pcm.lengthTicks());
        clip.fadeIn = 4;
        clip.fadeOut = 6;
        track.clips.add(clip);
        // Drops a track from an earlier run by name so the project holds only one test track.
        s.project().audioTracks.removeIf(t -> "Selftest".equals(t.name));
        s.project().audioTracks.add(track);
        s.project().ducking = true;
        s.project().gameVolume = 0.8F;

        // Split at tick 40 into two clips sharing the source file.
        com.sytelix.justreplay.editor.audio.AudioClip right = clip.splitAt(40);
        log("split at 40: left {}..{} right {}..{} (source {}..{})",
                clip.start, clip.end(), right == null ? -1 : right.start,
                right == null ? -1 : right.end(),
                right == null ? -1 : right.in, right == null ? -1 : right.out);
        if (right != null) {
            track.clips.add(right);
        }
        // Counts clips across all tracks, so any track the project already had is included.
        int clips = 0;
        for (com.sytelix.justreplay.editor.audio.AudioTrack t : s.project().audioTracks) {
            clips += t.clips.size();
        }
        s.saveProject();
        log("audio clips in project: {} on {} tracks", clips, s.project().audioTracks.size());
    }

    private static void verifyClip(Minecraft mc) {
        try {
            // join throws when the save failed; the catch below then leaves clip null and step 16
            // skips the clip steps.
            ReplayBuffer.Saved saved = clipSave.join();
            clip = saved.dir();
            var stream = com.sytelix.justreplay.format.PacketStream.open(clip);
            com.sytelix.justreplay.format.RecordedPacket first = stream.peek();
            // Decoded with the codec of the live connection, so this only works while still in the
            // world, as at step 3.
            String firstType = first == null ? "none"
                    : com.sytelix.justreplay.record.PacketCodec.of(mc.getConnection())
                    .decode(first.data()).getClass().getSimpleName();
            int packets = 0;
            int lastTick = 0;
            com.sytelix.justreplay.format.RecordedPacket packet;
            // Walks the whole stream to count packets and keep the tick of the last one.
            while ((packet = stream.peek()) != null) {
                packets++;
                lastTick = packet.tick();
                stream.advance();
            }
            log("buffer clip {}: packets={} (saved {}) lastTick={} duration={} checkpoints={} first={} voice={}",
                    clip.getFileName(), packets, saved.packets(), lastTick,
                    com.sytelix.justreplay.format.ReplayStorage.readMeta(clip).durationTicks,
                    Arrays.toString(com.sytelix.justreplay.format.Checkpoints.list(clip)),
                    firstType, saved.voiceFrames());
        } catch (Throwable t) {
            com.sytelix.justreplay.JustReplay.LOGGER.error("SELFTEST FAIL buffer clip", t);
            clip = null;
        }
    }

    /**
     * Adds the sizes of the files directly in the folder, without descending into subfolders; 0
     * when the folder is missing.
     */
    private static long folderSize(Path dir) throws java.io.IOException {
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (var files = Files.list(dir)) {
            return files.mapToLong(f -> f.toFile().length()).sum();
        }
    }

    /** Runs the platform's registry id self check, then reapplies the replay's registry ids. */
    private static void checkRegistryCompletion(ReplaySession s) {
        try {
            // The platform's own check writes its lines through this class's log method, so they
            // carry the SELFTEST prefix.
            com.sytelix.justreplay.platform.ClientPlatform.get().registryIds().selfCheck(SelfTest::log);
        } catch (Throwable t) {
            log("registry completion check failed: {} -> FAIL", t.toString());
        } finally {
            // Also after a failure: the replay must keep running on its own ids.
            if (s != null) {
                // Runs in finally so the replay's ids are applied after the check even when it
                // threw.
                com.sytelix.justreplay.format.RegistryIds.apply(s.dir());
            }
        }
    }

    // ---------------------------------------------------------------- mods

    /** Checks for optional mods, each guarded by {@link Mods#loaded}. */
    private static final class Mods {

        /**
         * A mod counts only when it is loaded and listed as a supported compat target; the
         * mekanism id needs only to be loaded.
         */
        static boolean loaded(String modId) {
            // Mekanism counts as loaded without being a compat target.
            return Platform.get().isModLoaded(modId)
                    && ("mekanism".equals(modId) || CompatTargets.isSupported(modId));
        }

        /** World set-up for optional mods: a curios ring worn by the player. */
        static void prepare(Minecraft mc) {
            // Takes the first item of the curios ring tag; with no such item, curiosGiven stays
            // false and later curios checks are skipped.
            if (loaded("curios")) {
                // The first item of the curios ring tag, worn by the recording player.
                net.minecraft.world.item.Item ring = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .get(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                                net.minecraft.resources.Identifier.fromNamespaceAndPath("curios", "ring")))
                        .flatMap(tag -> tag.stream().findFirst())
                        .map(net.minecraft.core.Holder::value)
                        .orElse(null);
                if (ring == null) {
                    log("curios: no ring item in the pack, check skipped");
                } else {
                    curiosGiven = true;
                    // Adds one ring slot and fills slot 0 with the item's registry id, so
                    // checkCurios expects exactly one worn stack.
                    mc.player.connection.sendCommand("curios add ring @s 1");
                    mc.player.connection.sendCommand("curios replace ring 0 @s with "
                            + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(ring));
                }
            }
        }

        /**
         * Registers a test painting on the first call; on later calls checks its snapshot
         * packets and that its deletion list was dropped.
         */
        static void checkImmersivePaintings(String label) {
            // Called at steps 6 and 8: the first registers the painting, the second checks it.
            if (!loaded("immersive_paintings")) {
                log("immersive paintings {}: mod absent, skipped", label);
                return;
            }
            try {
                net.minecraft.resources.Identifier id
                        = net.minecraft.resources.Identifier.fromNamespaceAndPath("jrtest", "p");
                if (!immersiveRegistered) {
                    // Returns without a verdict on the first call; if registration fails, the next
                    // call tries again.
                    immersiveRegistered = ImmersivePaintingsCompat.registerTestPainting(id);
                    return;
                }
                java.util.List<net.minecraft.network.protocol.Packet<?>> packets
                        = ImmersivePaintingsCompat.snapshotOf(id);
                int count = packets == null ? 0 : packets.size();
                boolean dropped = ImmersivePaintingsCompat.deletionListDropped(id);
                // OK needs at least two snapshot packets and the deletion list dropped.
                log("immersive paintings {}: snapshot packets={} deletion list dropped={} -> {}",
                        label, count, dropped, count >= 2 && dropped ? "OK" : "FAIL");
            } catch (Throwable t) {
                log("immersive paintings {}: {} -> FAIL", label, t.toString());
            }
        }

        /** Curios worn by the recorded player; skipped when no ring was given. */
        static void checkCurios(Minecraft mc, ReplaySession s, String label) {
            if (!loaded("curios") || !curiosGiven) {
                log("curios {}: skipped", label);
                return;
            }
            // Exactly one worn stack on the recorded player counts as OK.
            int worn = CuriosCompat.wornCount(s.findRecorder(mc));
            log("curios {}: worn stacks on the actor={} -> {}",
                    label, worn, worn == 1 ? "OK" : "FAIL");
        }

        /** Jade's tooltip and Immersive Aircraft's equipment during playback. */
        static void checkJadeAircraft(net.minecraft.client.Minecraft mc, String label) {
            // With a clean HUD, Jade's tooltip must be hidden and its show-overlay packet
            // dropped from playback.
            if (loaded("jade")) {
                // The tooltip check only applies with clean HUD on, since only then must it be
                // hidden.
                if (!JRConfig.CLEAN_HUD.get()) {
                    log("jade {}: skipped, clean HUD is off", label);
                } else {
                    boolean hidden = JadeCompat.currentTooltip() == null;
                    boolean dropped = false;
                    try {
                        // Builds the mod's show-overlay payload by reflection with false, wraps it
                        // in a custom payload packet and counts it dropped when the playback
                        // filter returns null.
                        Class<?> show = Class.forName("snownee.jade.network.ShowOverlayPacket");
                        Object payload = show.getConstructor(boolean.class).newInstance(Boolean.FALSE);
                        dropped = com.sytelix.justreplay.compat.ReplayCompat.filterPlayback(
                                new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(
                                        (net.minecraft.network.protocol.common.custom.CustomPacketPayload) payload)) == null;
                    } catch (Throwable t) {
                        log("jade {}: cannot build the packet: {}", label, t.toString());
                    }
                    log("jade {}: tooltip hidden={} show-overlay packet dropped={} -> {}",
                            label, hidden, dropped, hidden && dropped ? "OK" : "FAIL");
                }
            } else {
                log("jade {}: skipped, mod absent", label);
            }

            if (!loaded("immersive_aircraft")) {
                log("aircraft {}: skipped, mod absent", label);
                return;
            }
            if (mc.level == null) {
                log("aircraft {}: skipped, no level", label);
                return;
            }
            // Counts the aircraft in the level and those with equipment in a slot.
            int aircraft = 0;
            int equipped = 0;
            for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
                // A negative result means the entity is not an aircraft; 0 means an aircraft with
                // no filled slot.
                int filled = ImmersiveAircraftCompat.filledSlots(e);
                if (filled >= 0) {
                    aircraft++;
                    equipped += filled > 0 ? 1 : 0;
                }
            }
            if (aircraft == 0) {
                log("aircraft {}: skipped, no aircraft in view", label);
                return;
            }
            // OK needs at least one aircraft in the level with equipment in some slot.
            log("aircraft {}: aircraft={} with equipment={} -> {}",
                    label, aircraft, equipped, equipped > 0 ? "OK" : "FAIL");
        }

        /** Whether Entity Culling is enabled, against the expected state; skipped when the mod is absent. */
        static void checkCulling(String label, boolean expected) {
            if (!loaded("entityculling")) {
                log("entityculling {}: skipped", label);
                return;
            }
            // A null reading means the state could not be read and is logged as FAIL.
            Boolean now = EntityCullingCompat.isEnabled();
            log("entityculling {}: enabled={} expected={} -> {}",
                    label, now, expected, now != null && now == expected ? "OK" : "FAIL");
        }

        /**
         * No entity may be culled, and no entity tick may have been skipped since the
         * baseline taken after the seek.
         */
        static void checkCullingEntities(Minecraft mc) {
            if (!loaded("entityculling") || mc.level == null) {
                log("entityculling entities: skipped");
                return;
            }
            // Counts culled entities among those being rendered; any culled entity, or any skipped
            // tick since the baseline, fails.
            int culled = EntityCullingCompat.culledCount(mc.level.entitiesForRendering());
            int skipped = EntityCullingCompat.skippedEntityTicks();
            log("entityculling entities: culled={} skipped entity ticks since start={} -> {}",
                    culled, skipped - cullSkipped, culled == 0 && skipped == cullSkipped ? "OK" : "FAIL");
        }

        /** Places modded blocks near the base. */
        static void place(Minecraft mc, LocalPlayer p, BlockPos base) {
            // Does nothing when no base position was recorded.
            if (base == null) {
                return;
            }
            // An empty Mekanism machine beside the base.
            if (loaded("mekanism")) {
                // Three blocks west and one north of the base, placed at recording tick 5 so the
                // change is recorded.
                p.connection.sendCommand(String.format(
                        "setblock %d %d %d mekanism:metallurgic_infuser",
                        base.getX() - 3, base.getY(), base.getZ() - 1));
            }
        }

        /** Logs the combat mod's local attack and cancel counts. */
        static void logCombat(String label) {
            if (loaded("bettercombat")) {
                log("bettercombat {}: local attacks={} cancelled={}", label,
                        BetterCombatCompat.localAttacks(), BetterCombatCompat.localStops());
            }
        }

        static String state(Minecraft mc, ReplaySession s) {
            net.minecraft.world.entity.Entity recorder = s.findRecorder(mc);
            // The emote description is always included; the attack details are added only with the
            // combat mod loaded.
            String state = "cursor=" + s.playback().cursor()
                    + " recorderEmote=" + EmotecraftCompat.describe(recorder);
            if (loaded("bettercombat")) {
                state += " recorderAttack=" + BetterCombatCompat.describe(recorder)
                        + " replayedAttacks(all/actor)=" + BetterCombatCompat.replayed();
            }
            return state;
        }

    }

    /** Level time and weather side by side with the recorded values. */
    private static void logLevelWeather(Minecraft mc, String label) {
        if (mc.level == null) {
            log("{}: no level", label);
            return;
        }
        // Prints the level's clock time, rain and thunder levels and raining flag beside the
        // values the replay recorded.
        log("{}: dayTime={} rain={} thunder={} raining={} recorded[{}]", label,
                mc.level.getOverworldClockTime(),
                mc.level.getRainLevel(1.0F), mc.level.getThunderLevel(1.0F), mc.level.isRaining(),
                com.sytelix.justreplay.replay.WorldOverride.recorded());
    }

    /** Logs the cursor, entity and chunk counts, and the recorder and camera positions. */
    private static void logWorld(Minecraft mc, ReplaySession s, String label) {
        int entities = 0;
        // Counts rendered entities by walking them, since only an iterable is used here.
        for (net.minecraft.world.entity.Entity ignored : mc.level.entitiesForRendering()) {
            entities++;
        }
        // findRecorder is called twice, once for the null check and once for the position; the
        // camera entry is the local player's position.
        log("{}: cursor={}/{} paused={} entities={} chunks={} recorder={} camera={}",
                label, s.playback().cursor(), s.playback().duration(),
                s.playback().isPaused(), entities,
                mc.level.getChunkSource().getLoadedChunksCount(),
                s.findRecorder(mc) == null ? "missing" : s.findRecorder(mc).position(),
                mc.player.position());
    }
}
