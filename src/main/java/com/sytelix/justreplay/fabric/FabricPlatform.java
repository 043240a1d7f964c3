/*
 * Answers the shared Platform questions for the Fabric loader by asking FabricLoader on every
 * call. Nothing is cached, so each method reflects the loader's current state.
 */
package com.sytelix.justreplay.fabric;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.platform.Platform;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * {@link Platform} for Fabric: folders, version and mods as the Fabric loader reports them.
 */
public final class FabricPlatform implements Platform {

    @Override
    public String loaderName() {
        // A fixed lowercase loader id, in the same form as ForgePlatform's "forge".
        return "fabric";
    }

    @Override
    public String modVersion() {
        // Empty when the loader has no container for this mod, as in a fresh ReplayMeta.
        return FabricLoader.getInstance().getModContainer(JustReplay.MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public List<String> modList() {
        // Ids only, one per mod container the loader reports, in the order getAllMods returns
        // them; versions are left out.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> mod.getMetadata().getId())
                .toList();
    }
}
