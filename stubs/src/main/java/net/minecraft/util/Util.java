// Stand-in for the host's Util: clock, shared executors and the platform's open-folder call.
package net.minecraft.util;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService ioPool() {
        return IO;
    }

    public static OS getPlatform() {
        return OS.INSTANCE;
    }

    /** The host's operating system; headless, so opening a folder only logs it. */
    public enum OS {
        INSTANCE;

        public void openPath(Path path) {
            // The game hands the path to the desktop's opener; here it is only printed to standard
            // output.
            System.out.println("[stand-in] open " + path.toAbsolutePath());
        }
    }
}
