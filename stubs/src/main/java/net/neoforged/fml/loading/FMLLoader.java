// Stand-in for NeoForge's FMLLoader: the running loader and its side, written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static FMLLoader current = new FMLLoader(Dist.CLIENT);

    private final Dist dist;

    public FMLLoader(Dist dist) {
        this.dist = dist;
    }

    public static FMLLoader getCurrent() {
        return current;
    }

    /** The launch's setup. */
    public static void setCurrent(FMLLoader loader) {
        current = loader;
    }

    public Dist getDist() {
        return dist;
    }
}
