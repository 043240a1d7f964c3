package com.sytelix.justreplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 1 and 2: the mod starts from each loader's entry and creates its settings file. */
class StartIT {

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge", "forge"})
    void startsOnEachLoader(String loader, @TempDir Path dir) throws Exception {
        HostLaunch.Result run = HostLaunch.run(loader, dir.resolve("game"), "wait 5\nscreen\n",
                HostLaunch.job(dir, "{\"steps\": [{\"type\": \"quit\"}]}"));
        assertTrue(run.printed("SCENE done"), run.output());
        assertFalse(run.printed("Exception"), run.output());
        assertTrue(Files.isRegularFile(run.gameDir().resolve("config/justreplay-client.json")));
    }
}
