// Stand-in for NeoForge's FMLPaths: the game and config directories, for the mod's platform glue.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    /** The launch's setup. */
    public static void setup(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
