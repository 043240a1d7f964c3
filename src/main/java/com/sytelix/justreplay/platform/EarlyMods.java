/*
 * Checks whether a mod is loaded and names the running loader before any platform implementation
 * exists, by probing loader classes through reflection. isLoaded tries Fabric's loader API first,
 * then the NeoForge and Forge loading mod lists, which hasModFile queries by mod id. find returns
 * null for an absent class, so each missing loader falls through to the next probe.
 */
package com.sytelix.justreplay.platform;

import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

/**
 * Early, loader-dispatching mod presence check, usable before {@link Platform} is available.
 * Loader APIs are reached by reflection so this class depends on none of them.
 */
public final class EarlyMods {

    private EarlyMods() {
    }

    /**
     * Fabric answers directly; otherwise NeoForge, then Forge, is asked. With no loader found, or
     * on any reflective failure, the result is false.
     */
    public static boolean isLoaded(String modId) {
        ClassLoader cl = EarlyMods.class.getClassLoader();
        try {
            Class<?> fabric = find("net.fabricmc.loader.api.FabricLoader", cl);
            if (fabric != null) {
                Object instance = fabric.getMethod("getInstance").invoke(null);
                return (boolean) fabric.getMethod("isModLoaded", String.class).invoke(instance, modId);
            }
            Class<?> neoforge = find("net.neoforged.fml.loading.LoadingModList", cl);
            if (neoforge != null) {
                return hasModFile(neoforge.getMethod("get").invoke(null), modId);
            }
            Class<?> forge = find("net.minecraftforge.fml.loading.LoadingModList", cl);
            if (forge == null) return false;
            return hasModFile(forge.getMethod("get").invoke(null), modId);
        } catch (ReflectiveOperationException e) {
            LoggerFactory.getLogger(EarlyMods.class).error("Cannot read the early mod list", e);
            return false;
        }
    }

    /** The running loader's id: "fabric", "neoforge" or "forge". */
    public static String loaderName() {
        ClassLoader cl = EarlyMods.class.getClassLoader();
        if (find("net.fabricmc.loader.api.FabricLoader", cl) != null) return "fabric";
        // Anything that is neither Fabric nor NeoForge is reported as "forge", even when no loader
        // class is present.
        return find("net.neoforged.fml.loading.FMLLoader", cl) != null ? "neoforge" : "forge";
    }

    private static boolean hasModFile(Object loadingModList, String modId) throws ReflectiveOperationException {
        // A null list from get() counts as not loaded rather than as an error.
        if (loadingModList == null) return false;
        Method getModFileById = loadingModList.getClass().getMethod("getModFileById", String.class);
        return getModFileById.invoke(loadingModList, modId) != null;
    }

    private static Class<?> find(String name, ClassLoader cl) {
        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

}
