package com.sytelix.justreplay.platform;

import java.nio.file.Path;
import java.util.List;

/**
 * Loader-agnostic common-side platform seam. Callers use {@link #get()}; the implementation is the
 * loader-specific {@code Platform} class resolved by {@link LoaderGlue}.
 */
public interface Platform {

    /** The platform implementation for the running loader. */
    static Platform get() {
        return Holder.INSTANCE;
    }

    /** The loader id. */
    String loaderName();

    /** This mod's version. */
    String modVersion();

    /** The loader's config directory. */
    Path configDir();

    /** The game run directory. */
    Path gameDir();

    /** Whether a mod with the given id is loaded. */
    boolean isModLoaded(String modId);

    /** The loaded mod ids. */
    List<String> modList();

    /** Lazy singleton holder so the loader glue is resolved only on first use. */
    final class Holder {
        /**
         * As in ClientPlatform, this is resolved once on the first get(). If it fails, every later
         * get() throws as well.
         */
        private static final Platform INSTANCE = LoaderGlue.create(Platform.class, "Platform");

        private Holder() {}
    }
}
