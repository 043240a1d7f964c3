// Stand-in for NeoForge's ModList: the loaded mods, one container each, from the loading mod list, written from the mod's calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(List<ModInfo> mods) {
        for (ModInfo mod : mods) {
            // A later mod whose id is already taken is dropped silently here, whereas NeoForge's
            // loader reports duplicate mod ids as an error.
            containers.putIfAbsent(mod.getModId(), new ModContainer(mod));
        }
    }

    private static LoadingModList source;

    /** Built from the loading mod list on first use, and again after the loading mod list is set up anew. */
    public static synchronized ModList get() {
        LoadingModList loading = LoadingModList.get();
        if (instance == null || source != loading) {
            instance = new ModList(loading.getMods());
            source = loading;
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<ModInfo> getMods() {
        return containers.values().stream().map(ModContainer::getModInfo).toList();
    }
}
