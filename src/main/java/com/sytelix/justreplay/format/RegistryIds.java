package com.sytelix.justreplay.format;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.platform.ClientPlatform;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The replay's own registry ids, saved under its folder in {@code registries.bin}.
 *
 * <p>The encoding lives on the platform backend. When a replay is loaded, the recorded tables are first completed with the locally registered entries the recording does not list, then applied through the backend.</p>
 */
public final class RegistryIds {

    public static final String FILE = "registries.bin";

    /** Orders by namespace first, then by path. */
    private static final Comparator<Identifier> NAMESPACE_FIRST = Comparator.comparing(Identifier::getNamespace).thenComparing((Function<Identifier, String>) Identifier::getPath);

    private RegistryIds() {}

    public static void save(final Path dir) {
        final byte[] bytes = encode();
        // A null encoding writes no file.
        if(bytes != null) {
            write(dir, bytes);
        }
    }

    /** Encode only, without writing. May return null, which {@link #save} skips. */
    public static byte[] encode() {
        return ClientPlatform.get().registryIds().encode();
    }

    public static void write(final Path dir, final byte[] bytes) {
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve(FILE), bytes);
        }catch (final Exception e) {
            JustReplay.LOGGER.error("Cannot save registry ids for {}", dir, e);
        }
    }

    /**
     * Appends, to every recorded table of a locally known registry, the locally registered entries the recording does not list, sorted by {@link #NAMESPACE_FIRST} and numbered on from the highest recorded id.
     *
     * <p>An id the recording already holds is kept as recorded.</p>
     */
    public static RegistryIdMap complete(final RegistryIdMap recorded) {
        final Map<Identifier, RegistryIdMap.Table> result = new HashMap<>();
        int added = 0;
        String example = null;
        for(final Map.Entry<Identifier, RegistryIdMap.Table> entry : recorded.tables().entrySet()) {
            final RegistryIdMap.Table table = entry.getValue();
            final Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(entry.getKey());
            // Registries unknown locally keep their recorded table unchanged.
            if(registry == null) {
                result.put(entry.getKey(), table);
                continue;
            }
            // Copied, so the recorded table is never modified.
            final Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>(table.ids());
            // Presence is checked by identifier among the ids only; aliases are not consulted.
            final Set<Identifier> listed = new HashSet<>(ids.values());
            final List<Identifier> extra = new ArrayList<>();
            for(final Identifier key : registry.keySet()) {
                if(!listed.contains(key)) {
                    extra.add(key);
                }
            }
            if(extra.isEmpty()) {
                result.put(entry.getKey(), table);
                continue;
            }
            extra.sort(NAMESPACE_FIRST);
            // Numbering continues past the highest id and never fills gaps. Example: recorded ids
            // 0..9 and 15 give the first extra entry id 16; an empty table starts at 0.
            int next = ids.isEmpty() ? 0 : ids.lastIntKey() + 1;
            for(final Identifier key : extra) {
                ids.put(next++, key);
            }
            added += extra.size();
            // Only the first extended registry is named in the log.
            if(example == null) {
                example = entry.getKey() + " / " + extra.get(0);
            }
            result.put(entry.getKey(), new RegistryIdMap.Table(ids, table.aliases()));
        }
        if(added > 0) {
            JustReplay.LOGGER.info("{} registry entries are not in this replay's ids and keep a new one (e.g. {})", added, example);
        }
        return new RegistryIdMap(result);
    }

    /** Applies the file if present and returns whether it was; false when it is missing or cannot be applied, leaving the local ids. */
    public static boolean apply(final Path dir) {
        final Path file = dir.resolve(FILE);
        if(!Files.exists(file)) {
            return false;
        }
        try {
            final RegistryIdsBackend backend = ClientPlatform.get().registryIds();
            // Completion runs between decode and apply, so locally added entries have an id when
            // the tables are applied.
            return backend.apply(complete(backend.decode(Files.readAllBytes(file))));
        }catch (final Exception e) {
            JustReplay.LOGGER.error("Cannot apply the registry ids of {}", dir, e);
            return false;
        }
    }

}
