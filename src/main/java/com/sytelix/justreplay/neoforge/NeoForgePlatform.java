/*
 * Answers the mod's Platform queries on NeoForge by handing each one to the loader. Folders come
 * from FMLPaths, while the version, the loaded checks and the id list come from ModList.get(),
 * which is looked up again on every call, so nothing is cached here.
 */
package com.sytelix.justreplay.neoforge;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.platform.Platform;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * {@link Platform} for NeoForge: folders from FMLPaths, version and mods from the mod list.
 */
public final class NeoForgePlatform implements Platform {

    @Override
    public String loaderName() {
        return "neoforge";
    }

    @Override
    public String modVersion() {
        // Empty when the mod list has no container for this mod, as in a fresh ReplayMeta.
        return ModList.get().getModContainerById(JustReplay.MOD_ID)
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("");
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public List<String> modList() {
        // One id per mod the list holds, in the order getMods gives them; Stream.toList returns a
        // list that cannot be modified.
        return ModList.get().getMods().stream()
                .map(mod -> mod.getModId())
                .toList();
    }
}
