/*
 * Checks the round trip of the JSON settings file. A fresh spec creates the file with its
 * defaults, a legacy TOML import overwrites the values, and a second spec built on the same path
 * reads them back with an out-of-range integer clamped.
 */
package com.sytelix.justreplay.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    enum Mode { SIMPLE, ADVANCED }

    /** The settings file of a fresh spec: two sections, as JRConfig builds them. */
    private static ConfigFile spec(Path file) {
        ConfigFile spec = new ConfigFile(file, "Settings.");
        ConfigFile.Section recording = spec.section("recording", "Recording.");
        recording.bool("autoRecord", false, "Record on join.");
        recording.integer("radius", 16, 2, 48, "Chunk radius.");
        spec.section("editor", "Editor.").enumeration("mode", Mode.SIMPLE, "Editor mode.");
        return spec;
    }

    @Test
    void createdClampedSavedAndReadBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("justreplay-client.json");
        ConfigFile first = spec(file);
        first.load();
        assertTrue(Files.readString(file).contains("\"radius\": 16"), "created with the defaults");

        // The old TOML file gives numbers as doubles; 99 lies above the radius' bounds.
        Path toml = dir.resolve("justreplay-client.toml");
        Files.writeString(toml, "[recording]\nautoRecord = true\nradius = 99 # chunks\n[editor]\nmode = \"ADVANCED\"\n");
        LegacyTomlImport.apply(first, toml);
        // The second spec reads only the file, so the imported values must be on disk after this
        // call.
        first.batch(() -> { });

        ConfigFile second = spec(file);
        second.load();
        // Sections come back in declaration order: recording first, editor second.
        ConfigFile.Section recording = second.sections().get(0);
        assertEquals(true, recording.find("autoRecord").get());
        // The 99 from the TOML is clamped to the upper bound of 48 given in spec().
        assertEquals(48, recording.find("radius").get());
        assertEquals(Mode.ADVANCED, second.sections().get(1).find("mode").get());
    }
}
