package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.platform.EarlyMods;

import java.util.Map;
import java.util.Set;

/**
 * Which compat mods JustReplay integrates with, per loader. An integration is only activated
 * for a mod that is loaded and listed here.
 */
public final class CompatTargets {
    /** Mods with a supported integration, per loader name. */
    private static final Map<String, Set<String>> SUPPORTED = Map.of(
        "neoforge", Set.of("entityculling", "geckolib", "iris", "jade"),
        "fabric", Set.of("entityculling", "geckolib", "iris", "jade"),
        "forge", Set.of("geckolib"));

    private CompatTargets() {
    }

    /** {@code modId} is supported on this loader. */
    public static boolean isSupported(String modId) {
        // An unknown loader name gets an empty set, so no integration is supported on it.
        return SUPPORTED.getOrDefault(EarlyMods.loaderName(), Set.of()).contains(modId);
    }

    /** {@code modId} is both supported on this loader and loaded, so an integration may activate. */
    public static boolean isActive(String modId) {
        // Both checks must pass. A mod listed for another loader stays inactive even when it is
        // loaded.
        return EarlyMods.isLoaded(modId) && isSupported(modId);
    }
}
