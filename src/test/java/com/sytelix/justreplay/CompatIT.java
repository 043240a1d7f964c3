/*
 * Launches the game four times with hand-built mod jars beside the mod and judges only from
 * console output which compat integrations start and what the jade integration does during
 * playback. The setup builds a curios jar holding only Fabric metadata and a jade jar packing the
 * test's own compiled snownee classes with a descriptor for each loader. Three runs go to
 * HostLaunch.BESIDE threads while the cleanHud-off run proceeds on the calling thread, and all
 * four are joined before any test reads them. Every run goes through play, which gives each its
 * own folder, settings file and job.
 */
package com.sytelix.justreplay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import snownee.jade.JadeClient;

/**
 * Compat integrations: other mods installed as jars beside the mod. An installed mod gets its integration only
 * when CompatTargets lists it for the running loader; Jade's (a stand-in of the test data,
 * {@code snownee.jade}) hides its tooltip while a replay plays. Each start records a world and
 * opens the replay.
 */
class CompatIT {
    @TempDir
    static Path dir;
    static HostLaunch.Result fabric;
    static HostLaunch.Result neoforge;
    static HostLaunch.Result forge;
    static HostLaunch.Result cleanHudOff;

    @BeforeAll
    static void recordAndPlayWithModsInstalled() throws Exception {
        // Curios as a jar of its metadata only; Jade with its classes and an entry on each loader.
        Path curios = HostLaunch.jar(dir.resolve("curios.jar"), Map.of("fabric.mod.json", "{\"id\": \"curios\"}".getBytes(UTF_8)));
        // A mutable copy, since Map.of is immutable and the class files found below are added to
        // it before the jar is written.
        Map<String, byte[]> entries = new HashMap<>(Map.of(
                "fabric.mod.json", "{\"id\": \"jade\", \"entrypoints\": {\"client\": [\"snownee.jade.JadeFabric\"]}}".getBytes(UTF_8),
                "META-INF/neoforge.mods.toml", "[[mods]]\nmodId = \"jade\"\n".getBytes(UTF_8),
                "META-INF/mods.toml", "[[mods]]\nmodId = \"jade\"\n".getBytes(UTF_8)));
        // The location the compiled JadeClient came from; the walk below needs it to be a folder
        // of class files holding a snownee directory.
        Path classes = Path.of(JadeClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes.resolve("snownee"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are the file paths relative to that folder, with backslashes turned
                // into slashes so a Windows path such as snownee\jade\JadeClient.class becomes a
                // valid jar entry name.
                entries.put(classes.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        Path jade = HostLaunch.jar(dir.resolve("jade.jar"), entries);
        // Each run gets a distinct folder name, so the four games never share a directory; only
        // the Fabric run also gets the curios jar.
        var fabricRun = CompletableFuture.supplyAsync(() -> play("fabric", "fabric", "{}", curios, jade), HostLaunch.BESIDE);
        var neoforgeRun = CompletableFuture.supplyAsync(() -> play("neoforge", "neoforge", "{}", jade), HostLaunch.BESIDE);
        var forgeRun = CompletableFuture.supplyAsync(() -> play("forge", "forge", "{}", jade), HostLaunch.BESIDE);
        // Runs on the calling thread while the other three proceed; join rethrows a failed run's
        // exception wrapped in a CompletionException.
        cleanHudOff = play("fabric", "clean-hud-off", "{\"playback\": {\"cleanHud\": false}}", jade);
        fabric = fabricRun.join();
        neoforge = neoforgeRun.join();
        forge = forgeRun.join();
    }

    @Test
    void compatActivatesOnlyForModsListedOnTheLoader() {
        // Curios is on no loader's list, Jade is on Fabric's and NeoForge's but not on Forge's.
        assertTrue(fabric.printed("curios is installed but its integration is not supported on this target"), fabric.output());
        // The absence of any refusal line for jade is how an active integration shows in the
        // output.
        assertFalse(fabric.printed("jade is installed but"), fabric.output());
        assertTrue(forge.printed("jade is installed but its integration is not supported on this target"), forge.output());
        // Without the Curios jar, no integration is refused.
        assertFalse(neoforge.printed("is installed but"), neoforge.output());
    }

    @Test
    void jadeTooltipHiddenWhileAReplayPlays() {
        // With the clean HUD on, Jade ticks in the world; in the replay its tooltip is cleared and its tick skipped.
        for (HostLaunch.Result run : List.of(fabric, neoforge)) {
            // The world-side tick line must appear, and the first skipped line must come after it,
            // which places the skip in the replay the job opens after recording.
            int ticks = run.output().indexOf("[jade] tick runs, tooltip shown");
            assertTrue(ticks >= 0 && run.output().indexOf("[jade] tick skipped, tooltip cleared") > ticks, run.output());
        }
        // On Forge (no Jade integration) and with the clean HUD off, Jade ticks throughout the replay.
        for (HostLaunch.Result run : List.of(forge, cleanHudOff)) {
            assertTrue(run.printed("SCENE replay running") && run.printed("[jade] tick runs, tooltip shown"), run.output());
            assertFalse(run.printed("[jade] tick skipped"), run.output());
        }
    }

    /** Records 2 s of a world on {@code loader} with the settings and mods given, opens the replay and quits. */
    private static HostLaunch.Result play(String loader, String name, String settings, Path... mods) {
        try {
            // Creates name/game/saves/w so the job's world w exists; two getParent calls climb
            // back to name/game, the game folder.
            Path game = Files.createDirectories(dir.resolve(name + "/game/saves/w")).getParent().getParent();
            Files.writeString(Files.createDirectories(game.resolve("config")).resolve("justreplay-client.json"), settings);
            // No typed input: the whole sequence comes from the job file written to the run's
            // folder and passed as a JVM option.
            HostLaunch.Result run = HostLaunch.run(loader, List.of(mods), game, "", HostLaunch.job(dir.resolve(name), """
                    {"steps": [{"type": "record", "world": "w", "delay": 1, "seconds": 2}, {"type": "open", "delay": 1},
                      {"type": "quit"}]}"""));
            assertTrue(run.printed("SCENE done"), run.output());
            return run;
        } catch (Exception e) {
            // Checked exceptions are wrapped so play fits the Supplier that supplyAsync takes; a
            // failed assertion is an Error and passes through unchanged.
            throw new IllegalStateException(e);
        }
    }
}
