/*
 * Launches the in-game self test once per JVM on Fabric and hands its output to every caller.
 * result() is synchronized and lazy, so the first caller pays for the launch and checks that the
 * run finished without missing translations, while line() scans that shared output for marker
 * lines.
 */
package com.sytelix.justreplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

/** The in-game SelfTest, run once per JVM on the Fabric loader; every IT that reads its lines shares the run. */
public final class SelfTestRun {
    private static HostLaunch.Result result;

    private SelfTestRun() {
    }

    /** The run (output and game dir, kept under selftest in target), started on the first call. */
    public static synchronized HostLaunch.Result result() throws Exception {
        // A failed check throws before result is set, so a later call launches the game again.
        if (result == null) {
            Path dir = Files.createDirectories(Path.of("selftest")).toAbsolutePath();
            HostLaunch.Result run = HostLaunch.run("fabric", Files.createTempDirectory(dir, "game"), "",
                    "-Djustreplay.selftest=true");
            assertTrue(run.printed("SELFTEST DONE"), run.output());
            // The language file: every key the run shows has a language entry, the host's or the mod's.
            assertFalse(run.printed("[host] translation keys not found"), run.output());
            result = run;
        }
        return result;
    }

    /** The text after "SELFTEST " of the first line that starts with {@code start} there; fails if none does. */
    public static String line(String start) throws Exception {
        String output = result().output();
        for (String line : output.split("\n")) {
            int at = line.indexOf("SELFTEST " + start);
            // The marker may follow a log prefix: for the line "[x] SELFTEST foo 1 " and start
            // "foo" this returns "foo 1".
            if (at >= 0) return line.substring(at + "SELFTEST ".length()).trim();
        }
        throw new AssertionError("no SELFTEST line starts with \"" + start + "\"");
    }
}
