package com.sytelix.justreplay;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/** Mod id, logger and identifier helper. */
public final class JustReplay {

    public static final String MOD_ID = "justreplay";
    public static final Logger LOGGER = LogUtils.getLogger();

    private JustReplay() {
    }

    /** Namespaced identifier for this mod. */
    public static Identifier id(String path) {
        // Every id built here is under the mod's namespace: id("hud") gives justreplay:hud.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
