// Stand-in for Forge's ForgeRegistry: a view of one built-in registry and its id snapshot, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public class ForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    public Set<Identifier> getKeys() {
        return registry.keySet();
    }

    /**
     * Only ids are filled; aliases and overrides stay empty, unlike Forge, whose snapshot also
     * copies them.
     */
    public Snapshot makeSnapshot() {
        Snapshot snapshot = new Snapshot();
        for (V value : registry) {
            snapshot.ids.put(registry.getKey(value), registry.getId(value));
        }
        return snapshot;
    }

    /** A registry's ids, aliases and overrides (entry to owning mod). */
    public static class Snapshot {
        public final Map<Identifier, Integer> ids = new HashMap<>();
        public final Map<Identifier, Identifier> aliases = new HashMap<>();
        public final Map<Identifier, String> overrides = new HashMap<>();
    }
}
