package com.sytelix.justreplay.format;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * The platform-facing half of {@link RegistryIds}: encodes, decodes, reads and applies the id tables, while {@link RegistryIds} owns the shared completion pass between them.
 */
public interface RegistryIdsBackend {

    /** The running version's id tables, encoded; may be null. */
    byte[] encode();

    RegistryIdMap decode(byte[] bytes);

    /** The currently loaded id tables. */
    RegistryIdMap current();

    /** Applies the tables and returns whether that succeeded. */
    boolean apply(RegistryIdMap map);

    /**
     * Drops one entry from a table of the current ids, applies the result as recorded and logs the entry's id ({@code -1} when unregistered), then applies the completed map and logs whether the entry resolves again.
     *
     * <p>Uses the recipe serializer table when present, otherwise the item table.</p>
     */
    default void selfCheck(final CheckLog log) {
        final RegistryIdMap current = current();
        // Prefers the recipe serializer table, otherwise the item table.
        Identifier registry = Identifier.withDefaultNamespace("recipe_serializer");
        if(!current.tables().containsKey(registry)) {
            registry = Identifier.withDefaultNamespace("item");
        }
        final boolean serializers = registry.getPath().equals("recipe_serializer");
        final Identifier dropped = serializers ? Identifier.withDefaultNamespace("crafting_shapeless") : Identifier.withDefaultNamespace("stick");
        final RegistryIdMap.Table table = current.tables().get(registry);
        final Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>(table.ids());
        // Removes by value, dropping every id mapped to the entry.
        ids.values().removeIf(dropped::equals);
        final Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>(current.tables());
        tables.put(registry, new RegistryIdMap.Table(ids, table.aliases()));
        final RegistryIdMap partial = new RegistryIdMap(tables);
        // The result of apply is not checked.
        apply(partial);
        // Read back through the live registry, so this shows what the partial map installed.
        final int raw = serializers ? BuiltInRegistries.RECIPE_SERIALIZER.getId(ShapelessRecipe.SERIALIZER) : BuiltInRegistries.ITEM.getId(Items.STICK);
        log.log("registry ids missing {} applied as recorded: id {} (the bug when -1)", dropped, raw);
        // Completion numbers the dropped entry after the highest id, so it should resolve again.
        apply(RegistryIds.complete(partial));
        final int id = serializers ? BuiltInRegistries.RECIPE_SERIALIZER.getId(ShapelessRecipe.SERIALIZER) : BuiltInRegistries.ITEM.getId(Items.STICK);
        // The registries stay on the completed map after this check.
        log.log("registry ids missing {} in the recording: id after apply {} -> {}", dropped, id, id >= 0 ? "OK" : "FAIL");
    }

    @FunctionalInterface
    interface CheckLog {
        /**
         * Format strings use {} placeholders, one per argument.
         */
        void log(String format, Object... args);
    }

}
