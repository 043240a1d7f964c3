// Stand-in for Forge's LoadingModList: the mod files found on the class path by their META-INF/mods.toml, written from the mod's calls.
package net.minecraftforge.fml.loading;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import stubs.launch.ModsToml;

public final class LoadingModList {
    private static final String METADATA = "META-INF/mods.toml";

    private static LoadingModList instance;

    private final List<ModFileInfo> files;

    private LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    /** Before any setup, the mod files this class's loader sees. */
    public static synchronized LoadingModList get() {
        if (instance == null) {
            setup(LoadingModList.class.getClassLoader());
        }
        return instance;
    }

    /** The launch's setup: every mods file the class loader finds. */
    public static synchronized void setup(ClassLoader classes) {
        List<ModFileInfo> files = new ArrayList<>();
        for (List<ModsToml.Mod> file : ModsToml.read(classes, METADATA)) {
            files.add(new ModFileInfo(file.stream().map(mod -> new ModInfo(mod.id(), mod.version())).toList()));
        }
        instance = new LoadingModList(files);
    }

    /** The file that declares the mod, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : files) {
            for (ModInfo mod : file.getMods()) {
                if (mod.getModId().equals(modId)) {
                    return file;
                }
            }
        }
        return null;
    }

    public List<ModInfo> getMods() {
        List<ModInfo> mods = new ArrayList<>();
        for (ModFileInfo file : files) {
            mods.addAll(file.getMods());
        }
        return mods;
    }
}
