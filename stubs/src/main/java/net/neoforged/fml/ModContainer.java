// Stand-in for NeoForge's ModContainer: one loaded mod and the extension points it registered, written from the mod's calls.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

public class ModContainer {
    private final ModInfo modInfo;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(ModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    /** What the mod registered for the point, e.g. its config screen factory for the mod list. */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
