package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.platform.Platform;

import net.minecraft.SharedConstants;

/**
 * Compares the Minecraft version and loader a replay was recorded with against
 * the running ones. Only the replay metadata is read.
 */
public final class VersionCheck {
    public enum Result { OK, WRONG_VERSION, WRONG_LOADER }

    private VersionCheck() {}

    /**
     * @param recordedMc  Minecraft version the replay was recorded in
     * @param recordedLoader platform ("neoforge", "fabric", "forge") the replay
     *                    was recorded on, or blank if unknown
     * @param runningMc   current Minecraft version
     * @param runningLoader current platform
     */
    public static Result check(String recordedMc, String recordedLoader,
                               String runningMc, String runningLoader) {
        String mc = recordedMc == null ? "" : recordedMc.trim();
        // A blank recorded version skips this check. Versions must match exactly, while loaders
        // below are compared ignoring case.
        if (!mc.isEmpty() && !mc.equals(runningMc)) return Result.WRONG_VERSION;
        // A 1.21.1 replay without a loader is taken as NeoForge.
        String loader = recordedLoader == null ? "" : recordedLoader.trim();
        // Only 1.21.1 gets a default loader. A blank loader on any other version passes any
        // running loader.
        if (loader.isEmpty()) loader = "1.21.1".equals(mc) ? "neoforge" : "";
        if (!loader.isEmpty() && !loader.equalsIgnoreCase(runningLoader)) return Result.WRONG_LOADER;
        return Result.OK;
    }

    /** The Minecraft version of a replay: {@code mc}, falling back to the old metadata key. */
    public static String recordedVersion(ReplayMeta meta) {
        if (meta == null) return "";
        // A blank mc falls back to minecraftVersion. The result is never null.
        return meta.mc != null && !meta.mc.isBlank() ? meta.mc
                : (meta.minecraftVersion == null ? "" : meta.minecraftVersion);
    }

    /** The Minecraft version this instance runs on. */
    public static String runningVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

    /** Convenience overload reading the running side from the current instance. */
    public static Result check(ReplayMeta meta) {
        // A null meta yields blank version and loader, so the result is OK.
        String recordedLoader = meta == null || meta.loader == null ? "" : meta.loader;
        return check(recordedVersion(meta), recordedLoader, runningVersion(), Platform.get().loaderName());
    }

    /** Self-test of {@link #check}. */
    public static boolean selfTest() {
        // These cases cover an exact match, a missing loader defaulted to NeoForge, a mismatch of
        // that default, a version mismatch and a loader mismatch.
        return check("1.21.1", "neoforge", "1.21.1", "neoforge") == Result.OK
                && check("1.21.1", "", "1.21.1", "neoforge") == Result.OK          // loader missing
                && check("1.21.1", "", "1.21.1", "fabric") == Result.WRONG_LOADER
                && check("1.20.1", "forge", "1.21.1", "neoforge") == Result.WRONG_VERSION
                && check("1.21.1", "fabric", "1.21.1", "neoforge") == Result.WRONG_LOADER;
    }
}
