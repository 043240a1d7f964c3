/*
 * Saves, reads and restores the numeric ids of the game's registries on Fabric. current() and
 * ids() take a snapshot of each registry as an id-to-key table sorted by id, and encode() and
 * decode() turn that snapshot into bytes behind a format byte and back. apply() pushes recorded
 * ids into synced Fabric registries with an authoritative remap. It then fills the id slots that
 * unknown entries left empty with a placeholder holder, and hooks each registry so that later
 * Fabric remaps fill them again. When a remap fails, every registry is unmapped back to the local
 * ids.
 */
package com.sytelix.justreplay.fabric;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.fabric.mixin.MappedRegistryAccessor;
import com.sytelix.justreplay.format.RegistryIdMap;
import com.sytelix.justreplay.format.RegistryIdsBackend;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.registry.RegistryAttribute;
import net.fabricmc.fabric.api.event.registry.RegistryAttributeHolder;
import net.fabricmc.fabric.api.event.registry.RegistryIdRemapCallback;
import net.fabricmc.fabric.impl.registry.sync.RemapException;
import net.fabricmc.fabric.impl.registry.sync.RemappableRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Fabric registry id preservation through the fabric-registry-sync remap. */
final class FabricRegistryIds implements RegistryIdsBackend {
    /** Version of the {@link #encode()} layout, written as its first byte. */
    private static final int FORMAT = 1;
    /** Remap event phase that runs before the default phase. */
    private static final Identifier FILL_PHASE = Identifier.fromNamespaceAndPath("justreplay", "fill_holes");

    /** Registries whose remap event already has the hole filler registered. */
    private final Set<Registry<?>> hooked = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Layout: the format byte, a varint table count, then for each table its registry name and a
     * map of varint id to entry key. Any failure is logged and gives null instead of bytes, and
     * the buffer is released on every path.
     */
    @Override
    public byte[] encode() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            Map<Identifier, RegistryIdMap.Table> tables = current().tables();
            buf.writeByte(FORMAT);
            buf.writeVarInt(tables.size());
            tables.forEach((name, table) -> {
                buf.writeIdentifier(name);
                buf.writeMap(
                    table.ids(),
                    (out, id) -> out.writeVarInt(id),
                    (out, value) -> out.writeIdentifier(value)
                );
            });
            // Only the readable bytes are copied, which is exactly what was written, however large
            // the buffer grew.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } catch (Exception e) {
            JustReplay.LOGGER.error("Cannot encode the registry ids", e);
            return null;
        } finally {
            buf.release();
        }
    }

    /**
     * The reverse of encode(). A wrong first byte throws IllegalArgumentException and short data
     * throws from the reads; neither is caught here, but the wrapped buffer is still released.
     */
    @Override
    public RegistryIdMap decode(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            int format = buf.readByte();
            if (format != FORMAT) {
                throw new IllegalArgumentException("Registry ids not written on Fabric, format " + format);
            }
            int count = buf.readVarInt();
            Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>();
            for (int i = 0; i < count; i++) {
                Identifier name = buf.readIdentifier();
                // Kept sorted by id, like the tables built by ids().
                Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>(buf.readMap(
                    (in) -> in.readVarInt(),
                    in -> in.readIdentifier()
                ));
                // The second table part stays empty, as it does in current(), so decoded tables
                // compare equal to live ones.
                tables.put(name, new RegistryIdMap.Table(ids, Map.of()));
            }
            return new RegistryIdMap(tables);
        } finally {
            buf.release();
        }
    }

    @Override
    public RegistryIdMap current() {
        Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            tables.put(registry.key().identifier(), new RegistryIdMap.Table(ids(registry), Map.of()));
        }
        return new RegistryIdMap(tables);
    }

    /**
     * Keys each value by its current numeric id. The tree map keeps the ids ascending, so
     * firstIntKey and lastIntKey give the lowest and highest id.
     */
    private static <T> Int2ObjectSortedMap<Identifier> ids(Registry<T> registry) {
        Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>();
        for (T value : registry) {
            ids.put(registry.getId(value), registry.getKey(value));
        }
        return ids;
    }

    /**
     * Returns false on a negative id or a failed remap, and true otherwise, including when nothing
     * needed remapping. Only a failed remap triggers rollback().
     */
    @Override
    public boolean apply(RegistryIdMap ids) {
        // First pass collects the remaps of every synced registry whose ids differ from the local ones.
        List<Remap> remaps = new ArrayList<>();
        // missing counts unknown entries across all registries, and example keeps the last one
        // seen, only for the warning.
        int missing = 0;
        Identifier example = null;
        for (Map.Entry<Identifier, RegistryIdMap.Table> entry : ids.tables().entrySet()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(entry.getKey());
            // An unknown registry name gives null, which fails the instanceof tests and is skipped
            // like an unsynced registry.
            if (!(registry instanceof RemappableRegistry) || !(registry instanceof MappedRegistry)
                    || !synced(registry)) {
                continue;
            }
            Int2ObjectSortedMap<Identifier> table = entry.getValue().ids();
            if (table.isEmpty() || table.equals(ids(registry))) {
                continue;
            }
            // This is checked before any remap runs, so returning false here leaves every registry
            // as it was.
            if (table.firstIntKey() < 0) {
                JustReplay.LOGGER.error("Registry ids of {} start below zero", entry.getKey());
                return false;
            }
            // Entries this game does not know are skipped: the remap cannot target them.
            Object2IntMap<Identifier> map = new Object2IntOpenHashMap<>();
            // Example: for a recorded table {0: a, 1: x, 2: b} where x is unknown here, map
            // becomes {a: 0, b: 2}, missing grows by one and highest stays 2. Slot 1 then ends up
            // as a hole for fillHoles.
            for (Int2ObjectMap.Entry<Identifier> id : table.int2ObjectEntrySet()) {
                if (registry.containsKey(id.getValue())) {
                    map.put(id.getValue(), id.getIntKey());
                } else {
                    missing++;
                    example = id.getValue();
                }
            }
            remaps.add(new Remap(registry, map, table.lastIntKey()));
        }
        if (missing > 0) {
            JustReplay.LOGGER.warn("{} registry entries of this replay are unknown here (mod missing?), e.g. {}", missing, example);
        }
        try {
            for (Remap remap : remaps) {
                hook(remap.registry());
                ((RemappableRegistry) remap.registry()).remap(remap.ids(), RemappableRegistry.RemapMode.AUTHORITATIVE);
                // The ids of skipped entries are left empty; fill them up to the highest recorded id.
                fillHoles(remap.registry(), remap.highest() + 1);
            }
            // Reached only after every collected remap and fill went through; an empty list also
            // counts as success.
            return true;
        } catch (RemapException | RuntimeException e) {
            JustReplay.LOGGER.error("Cannot apply the registry ids, keeping the ids of this game", e);
            // rollback() unmaps every remappable registry, not only the ones remapped in this
            // loop.
            rollback();
            return false;
        }
    }

    /** Only registries that Fabric syncs are remapped. */
    private static boolean synced(Registry<?> registry) {
        // Registries without the SYNCED attribute keep their local ids.
        return RegistryAttributeHolder.get(registry.key()).hasAttribute(RegistryAttribute.SYNCED);
    }

    /** Fills the holes again whenever Fabric remaps this registry. */
    private <T> void hook(Registry<T> registry) {
        // add() is true only the first time a registry is seen, so repeated applies never stack
        // callbacks.
        if (hooked.add(registry)) {
            Event<RegistryIdRemapCallback<T>> event = RegistryIdRemapCallback.event(registry);
            event.addPhaseOrdering(FILL_PHASE, Event.DEFAULT_PHASE);
            // Size 0 never grows the list: after a Fabric remap, only the nulls already inside the
            // id list are filled.
            event.register(FILL_PHASE, state -> fillHoles(registry, 0));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ObjectList<Holder.Reference<T>> byId(Registry<T> registry) {
        // The cast holds only for MappedRegistry instances. apply() and rollback() check for this,
        // and the self-check relies on the block and item registries being one.
        return ((MappedRegistryAccessor) registry).justreplay$getById();
    }

    /**
     * Replaces every null id slot with the same placeholder holder, after first padding the list
     * with nulls up to size. Example: [e0, e1] with size 3 becomes [e0, e1, null] and then [e0,
     * e1, p].
     */
    private static <T> void fillHoles(Registry<T> registry, int size) {
        ObjectList<Holder.Reference<T>> slots = byId(registry);
        Holder.Reference<T> placeholder = placeholder(registry, slots);
        // With no default entry and no present slot there is nothing to fill with, so the list is
        // not even grown.
        if (placeholder == null) {
            return;
        }
        if (slots.size() < size) {
            // Grow the list so the ids up to size get filled too.
            slots.size(size);
        }
        // The whole list is walked, not only up to size, so holes below the old length are filled
        // too.
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) == null) {
                slots.set(i, placeholder);
            }
        }
    }

    /** The default entry of a defaulted registry, else the first present entry. */
    @Nullable
    private static <T> Holder.Reference<T> placeholder(Registry<T> registry, ObjectList<Holder.Reference<T>> slots) {
        if (registry instanceof DefaultedRegistry<T> defaulted) {
            Holder.Reference<T> value = registry.get(defaulted.getDefaultKey()).orElse(null);
            if (value != null) {
                return value;
            }
        }
        for (Holder.Reference<T> slot : slots) {
            if (slot != null) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The first RemapException stops the loop and leaves any later registries mapped as they were.
     */
    private static void unmapAll() throws RemapException {
        for (Identifier name : BuiltInRegistries.REGISTRY.keySet()) {
            if (BuiltInRegistries.REGISTRY.getValue(name) instanceof RemappableRegistry registry) {
                registry.unmap();
            }
        }
    }

    /**
     * Best effort: failures are only logged, so the registries may stay partly remapped after this
     * returns.
     */
    private static void rollback() {
        try {
            // Holes are filled before unmapping back to the local ids.
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                if (registry instanceof MappedRegistry) {
                    fillHoles(registry, 0);
                }
            }
            unmapAll();
        } catch (RemapException | RuntimeException e) {
            JustReplay.LOGGER.error("Cannot put the local registry ids back: restart the game before opening a world", e);
        }
    }

    @Override
    public void selfCheck(RegistryIdsBackend.CheckLog log) {
        // A RemapException from the unmaps below is logged as FAIL, but a RuntimeException is not
        // caught here.
        RegistryIdsBackend.super.selfCheck(log);
        // The encoded ids must decode to the same tables.
        checkFile(log);
        // Entries unknown here: the remap must skip them, leave no holes and survive an unmap
        // in between.
        try {
            checkMissingEntries(log);
        } catch (RemapException e) {
            log.log("registry ids unmap: {} -> FAIL", e.toString());
        }
    }

    private void checkFile(RegistryIdsBackend.CheckLog log) {
        byte[] bytes = encode();
        // A null from encode() is logged as -1 bytes and FAIL, without decoding.
        boolean same = bytes != null && decode(bytes).tables().equals(current().tables());
        log.log("registry ids file: {} bytes read back the same -> {}", bytes == null ? -1 : bytes.length, same ? "OK" : "FAIL");
    }

    /**
     * Runs apply, unmap, apply, unmap on the same recorded tables. After each apply it checks that
     * the unknown entries left no holes, and after each unmap that the ids and block states match
     * the first snapshot. It ends unmapped unless an unmap throws.
     */
    private void checkMissingEntries(RegistryIdsBackend.CheckLog log) throws RemapException {
        // Starts from the local ids; unknown entries go in the middle and past the end.
        unmapAll();
        RegistryIdMap local = current();
        // The block state order is taken before any remap and serves as the baseline for the count
        // and restore checks.
        List<BlockState> states = states();
        RegistryIdMap recorded = withMissingEntries(local);
        boolean applied = apply(recorded);
        log.log("registry ids with missing entries applied: {} -> {}", applied, applied ? "OK" : "FAIL");
        logMissingEntries(log, "first apply", local, states.size());
        unmapAll();
        logRestored(log, "unmap after missing entries", local, states);
        applied = apply(recorded);
        log.log("registry ids reconnect after unmap: applied {} -> {}", applied, applied ? "OK" : "FAIL");
        logMissingEntries(log, "reconnect", local, states.size());
        unmapAll();
        logRestored(log, "second unmap", local, states);
    }

    /**
     * Rewrites only the block and item tables. Example: with the last block id 100 holding key k,
     * the result maps 100 to the inside unknown, 101 to k and 102 to the unknown above. After
     * apply(), k sits at 101 and ids 100 and 102 are holes to fill.
     */
    private static RegistryIdMap withMissingEntries(RegistryIdMap local) {
        Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>(local.tables());
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM)) {
            Identifier name = registry.key().identifier();
            // The ids are copied so the local snapshot's shared table is left unchanged; both
            // registries must be present in it.
            Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>(tables.get(name).ids());
            // The last real entry moves up by one and an unknown entry takes its place,
            // another unknown one goes past the end.
            int last = ids.lastIntKey();
            Identifier lastKey = ids.remove(last);
            ids.put(last, Identifier.fromNamespaceAndPath("justreplay", "selftest_missing_inside"));
            ids.put(last + 1, lastKey);
            ids.put(last + 2, Identifier.fromNamespaceAndPath("justreplay", "selftest_missing_above"));
            tables.put(name, new RegistryIdMap.Table(ids, Map.of()));
        }
        return new RegistryIdMap(tables);
    }

    /**
     * Checks the two test registries, then the block states: each state must map back to itself
     * through its id, and the count must match the count taken before the remap.
     */
    private static void logMissingEntries(RegistryIdsBackend.CheckLog log, String step, RegistryIdMap local, int stateCount) {
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM)) {
            logMissingEntries(log, step, registry, local.tables().get(registry.key().identifier()).ids());
        }
        int wrong = 0;
        int count = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            count++;
            if (Block.BLOCK_STATE_REGISTRY.byId(Block.BLOCK_STATE_REGISTRY.getId(state)) != state) {
                wrong++;
            }
        }
        log.log("registry ids {}: block states {} of {}, wrong {} -> {}",
            step, count, stateCount, wrong,
            count == stateCount && wrong == 0 ? "OK" : "FAIL");
    }

    /**
     * Passes when the id list has no nulls and iteration yields last + 3 values, one per id from 0
     * to last + 2 with placeholders included. Both unknown ids must resolve and the moved entry
     * must sit at last + 1. With last 100, that means 103 values and the moved key at 101.
     */
    private static <T> void logMissingEntries(RegistryIdsBackend.CheckLog log, String step, Registry<T> registry, Int2ObjectSortedMap<Identifier> local) {
        int holes = 0;
        for (Holder.Reference<T> slot : byId(registry)) {
            if (slot == null) {
                holes++;
            }
        }
        int iterated = 0;
        for (T ignored : registry) {
            iterated++;
        }
        int last = local.lastIntKey();
        // This is the key that held the last local id, which withMissingEntries moved up by one.
        T moved = registry.getValue(local.get(last));
        boolean ok = holes == 0 && iterated == last + 3
            && registry.byId(last) != null && registry.byId(last + 2) != null
            && registry.getId(moved) == last + 1;
        log.log("registry ids {} {}: holes {}, iterated {}, last entry at {} (was {}) -> {}",
            step, registry.key().identifier(), holes, iterated, registry.getId(moved), last,
            ok ? "OK" : "FAIL");
    }

    private void logRestored(RegistryIdsBackend.CheckLog log, String step, RegistryIdMap local, List<BlockState> states) {
        boolean ids = current().tables().equals(local.tables());
        // List equality, so the states must come back in the same order, not just as the same set.
        boolean sameStates = states().equals(states);
        log.log("registry ids {}: ids back {}, block states back {} -> {}", step, ids, sameStates, ids && sameStates ? "OK" : "FAIL");
    }

    private static List<BlockState> states() {
        List<BlockState> states = new ArrayList<>();
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            states.add(state);
        }
        return states;
    }

    /**
     * The highest id counts unknown entries too, so fillHoles grows the id list to cover them.
     */
    private record Remap(Registry<?> registry, Object2IntMap<Identifier> ids, int highest) {
    }
}
