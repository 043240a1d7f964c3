package com.sytelix.justreplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: an installed mod gets its integration only when CompatTargets lists it for the running loader. */
class CompatIT {

    @Test
    void compatActivatesOnlyForModsListedOnTheLoader(@TempDir Path dir) throws Exception {
        // Curios is on no loader's list, Jade is on Fabric's.
        Path curios = Files.createDirectories(dir.resolve("curios"));
        Files.writeString(curios.resolve("fabric.mod.json"), "{\"id\": \"curios\"}");
        Path jade = Files.createDirectories(dir.resolve("jade"));
        Files.writeString(jade.resolve("fabric.mod.json"), "{\"id\": \"jade\"}");
        HostLaunch.Result run = HostLaunch.run("fabric", dir.resolve("game"), "",
                "-Xbootclasspath/a:" + curios + File.pathSeparator + jade, HostLaunch.job(dir, "{\"steps\": [{\"type\": \"quit\"}]}"));
        assertTrue(run.printed("SCENE done"), run.output());
        assertTrue(run.printed("curios is installed but its integration is not supported on this target"), run.output());
        assertFalse(run.printed("jade is installed but"), run.output());
    }
}
