package com.sytelix.justreplay.platform;

/**
 * Resolves the loader-specific platform glue by reflection: the first class named
 * {@code com.sytelix.justreplay.<loader>.<Prefix><Suffix>} that exists is instantiated.
 */
final class LoaderGlue {

    private LoaderGlue() {
    }

    private static final String BASE = "com.sytelix.justreplay.";

    /** Loader package paired with its class name prefix, in lookup order. */
    private static final String[][] LOADERS = {
            {"neoforge", "NeoForge"},
            {"forge", "Forge"},
            {"fabric", "Fabric"}
    };

    /**
     * Instantiates the loader's implementation of {@code type}, named by the loader prefix plus
     * {@code suffix} (e.g. {@code FabricClientPlatform}).
     */
    static <T> T create(Class<T> type, String suffix) {
        // Order matters: neoforge is tried before forge, and the first class found wins even if a
        // later loader also has one.
        for (String[] loader : LOADERS) {
            Class<?> glue;
            try {
                // Initialization is true, so the glue class's static initializer runs here.
                glue = Class.forName(BASE + loader[0] + "." + loader[1] + suffix, true, LoaderGlue.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                return type.cast(glue.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A class that exists but cannot be constructed fails at once instead of falling
                // through to the next loader.
                throw new IllegalStateException("Cannot create " + glue.getName(), e);
            }
        }
        throw new IllegalStateException("No loader class for " + type.getName());
    }
}
