// Stand-in for NeoForge's RegistryManager: snapshots of the built-in registries' ids, written from the mod's calls.
package net.neoforged.neoforge.registries;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistryManager {
    private RegistryManager() {
    }

    public static Map<Identifier, RegistrySnapshot> takeSnapshot(SnapshotType type) {
        Map<Identifier, RegistrySnapshot> snapshots = new HashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            snapshots.put(registry.key().identifier(), snapshot(registry));
        }
        return snapshots;
    }

    private static <T> RegistrySnapshot snapshot(Registry<T> registry) {
        Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>();
        for (T value : registry) {
            ids.put(registry.getId(value), registry.getKey(value));
        }
        // Aliases are always empty here; NeoForge records each registry's aliases.
        return new RegistrySnapshot(ids, new HashMap<>());
    }

    /**
     * The stand-in's registries keep their own ids; this returns the entries of the snapshots
     * that this game does not have.
     */
    public static Set<ResourceKey<?>> applySnapshot(Map<Identifier, RegistrySnapshot> snapshots, boolean isLocalWorld) {
        Set<ResourceKey<?>> missing = new HashSet<>();
        snapshots.forEach((name, snapshot) -> {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(name);
            if (registry != null) {
                for (Identifier id : snapshot.getIds().values()) {
                    if (!registry.containsKey(id)) {
                        missing.add(ResourceKey.create(registry.key(), id));
                    }
                }
            }
        });
        return missing;
    }

    /**
     * Only SYNC_TO_CLIENT; NeoForge also has FULL.
     */
    public enum SnapshotType {
        SYNC_TO_CLIENT
    }
}
