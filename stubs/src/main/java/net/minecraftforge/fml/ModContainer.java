// Stand-in for Forge's ModContainer: one loaded mod and the extension points it registered, written from the mod's calls.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class ModContainer {
    private final ModInfo modInfo;
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public ModContainer(ModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** What the mod registered for the point, e.g. its config screen factory for the mod list. */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensions.get(point)).map(supplier -> point.cast(supplier.get()));
    }
}
