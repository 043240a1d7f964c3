// Stand-in for Forge's GameData: injecting registry id snapshots, written from the mod's calls.
package net.minecraftforge.registries;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class GameData {
    private GameData() {
    }

    /**
     * The stand-in's registries keep their own ids; the result names, per registry, the entries
     * this game does not have.
     */
    public static Multimap<Identifier, Identifier> injectSnapshot(Map<Identifier, ForgeRegistry.Snapshot> snapshots,
            boolean injectFrozenData, boolean isLocalWorld) {
        // injectFrozenData and isLocalWorld are ignored in this stub, whereas Forge lets them
        // change how the snapshot is applied.
        Multimap<Identifier, Identifier> refused = ArrayListMultimap.create();
        snapshots.forEach((name, snapshot) -> {
            ForgeRegistry<Object> registry = RegistryManager.ACTIVE.getRegistry(name);
            if (registry != null) {
                for (Identifier id : snapshot.ids.keySet()) {
                    if (!registry.getKeys().contains(id)) {
                        refused.put(name, id);
                    }
                }
            }
        });
        return refused;
    }

    /** The ids were never changed, so there is nothing to put back. */
    public static void revertToFrozen() {
    }
}
