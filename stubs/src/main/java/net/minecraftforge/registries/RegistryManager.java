// Stand-in for Forge's RegistryManager: the active registries, which are the built-in ones, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private RegistryManager() {
    }

    public Map<Identifier, ForgeRegistry.Snapshot> takeSnapshot(boolean savingToDisc) {
        Map<Identifier, ForgeRegistry.Snapshot> snapshots = new HashMap<>();
        // savingToDisc is ignored and every built-in registry is taken, unlike Forge, which takes
        // only registries marked for saving or syncing.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            snapshots.put(registry.key().identifier(), new ForgeRegistry<>(registry).makeSnapshot());
        }
        return snapshots;
    }

    /** The registry of that name, or null. */
    @SuppressWarnings("unchecked")
    public <V> ForgeRegistry<V> getRegistry(Identifier name) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(name);
        return registry == null ? null : new ForgeRegistry<>((Registry<V>) registry);
    }
}
