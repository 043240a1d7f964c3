// Stand-in for the host's LevelStorageSource: the saves folder and its world folders, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public boolean levelExists(String name) {
        return Files.isDirectory(baseDir.resolve(name));
    }

    public LevelStorageAccess createAccess(String name) throws IOException {
        return new LevelStorageAccess(baseDir.resolve(name));
    }

    /** One world folder, open for reading or deleting. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        /** Deletes the world folder with everything in it. */
        public void deleteLevel() throws IOException {
            if (!Files.exists(levelDirectory)) {
                return;
            }
            try (Stream<Path> files = Files.walk(levelDirectory)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        }

        /**
         * Empty in this stub; the game's access holds a lock on the world folder, taken by
         * createAccess and released by close.
         */
        @Override
        public void close() {
        }
    }
}
