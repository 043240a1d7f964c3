/*
 * Converts Forge's live registry id assignments to and from bytes, and applies recorded ids back
 * onto the running game. encode takes current(), which is a snapshot of RegistryManager.ACTIVE. It
 * writes a format byte and a table count, then, for each registry, its id-to-name map and its
 * alias map; decode reads them back in the same order. apply builds Forge snapshots from a
 * recorded map, drops names this game lacks, and injects them through GameData. selfCheck
 * round-trips the encoding, then applies a changed map with unknown block and item entries twice,
 * reverting after each, and logs whether ids and block states come back.
 */
package com.sytelix.justreplay.forge;

import com.google.common.collect.Multimap;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.format.RegistryIdMap;
import com.sytelix.justreplay.format.RegistryIdsBackend;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegistryManager;

/** The registry ids, against the Forge {@code GameData}. */
final class ForgeRegistryIds implements RegistryIdsBackend {

    /** The format of the encoded registry ids. Anything else was not written on Forge. */
    private static final int FORMAT = 2;

    @Override
    public byte[] encode() {
        // The buffer is released in the finally block on success and failure alike, so the result
        // must be copied out into a plain array first.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            Map<Identifier, RegistryIdMap.Table> tables = current().tables();
            // Layout is format byte, var-int table count, then per table its name, its id map and
            // its alias map; decode depends on exactly this order.
            buf.writeByte(FORMAT);
            buf.writeVarInt(tables.size());
            tables.forEach(
                    (name, table) -> {
                        buf.writeIdentifier(name);
                        buf.writeMap(
                                table.ids(), FriendlyByteBuf::writeVarInt, FriendlyByteBuf::writeIdentifier);
                        buf.writeMap(
                                table.aliases(),
                                FriendlyByteBuf::writeIdentifier,
                                FriendlyByteBuf::writeIdentifier);
                    });
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } catch (Exception e) {
            JustReplay.LOGGER.error("Cannot encode the registry ids", e);
            // Failures are logged and give null instead of throwing; checkFile reports a null
            // result as length -1 and FAIL.
            return null;
        } finally {
            buf.release();
        }
    }

    @Override
    public RegistryIdMap decode(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            // An empty array throws from readByte before this check; any byte other than FORMAT is
            // refused before the rest is read.
            int format = buf.readByte();
            if (format != FORMAT) {
                throw new IllegalArgumentException(
                        "Registry ids not written on Forge, format " + format);
            }
            int count = buf.readVarInt();
            Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>();
            for (int i = 0; i < count; i++) {
                Identifier name = buf.readIdentifier();
                // The id map goes into a red-black tree so ids stay ordered by number, as in the
                // tables current() builds.
                Int2ObjectSortedMap<Identifier> ids =
                        new Int2ObjectRBTreeMap<>(
                                buf.readMap(FriendlyByteBuf::readVarInt, FriendlyByteBuf::readIdentifier));
                Map<Identifier, Identifier> aliases =
                        buf.readMap(FriendlyByteBuf::readIdentifier, FriendlyByteBuf::readIdentifier);
                tables.put(name, new RegistryIdMap.Table(ids, aliases));
            }
            return new RegistryIdMap(tables);
        } finally {
            buf.release();
        }
    }

    @Override
    public RegistryIdMap current() {
        Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>();
        // Each Forge snapshot maps name to id; that map is inverted here into id to name, and the
        // aliases are copied into a new map owned by the table.
        RegistryManager.ACTIVE
                .takeSnapshot(false)
                .forEach(
                        (name, snapshot) -> {
                            Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>();
                            snapshot.ids.forEach((key, id) -> ids.put(id.intValue(), key));
                            tables.put(name, new RegistryIdMap.Table(ids, new HashMap<>(snapshot.aliases)));
                        });
        return new RegistryIdMap(tables);
    }

    @Override
    public boolean apply(RegistryIdMap ids) {
        Map<Identifier, ForgeRegistry.Snapshot> snapshots = new HashMap<>();
        int missing = 0;
        Identifier example = null;
        for (Map.Entry<Identifier, RegistryIdMap.Table> entry : ids.tables().entrySet()) {
            // Registries in the recording that this game does not have are skipped without being
            // counted as missing.
            ForgeRegistry<Object> registry = RegistryManager.ACTIVE.getRegistry(entry.getKey());
            if (registry == null) {
                continue; // a registry this game does not have
            }
            Set<Identifier> known = registry.getKeys();
            ForgeRegistry.Snapshot snapshot = new ForgeRegistry.Snapshot();
            for (Int2ObjectMap.Entry<Identifier> id : entry.getValue().ids().int2ObjectEntrySet()) {
                // For example, a recorded id 5 naming an entry absent from registry.getKeys() adds
                // 1 to missing and becomes the example; other ids still go in.
                if (known.contains(id.getValue())) {
                    snapshot.ids.put(id.getValue(), id.getIntKey());
                } else {
                    // Unknown here: left out of the snapshot, only counted for the warning.
                    missing++;
                    example = id.getValue();
                }
            }
            // Aliases are copied without checking that their names exist here.
            snapshot.aliases.putAll(entry.getValue().aliases());
            // The entries still in the snapshot keep this game's overrides.
            registry
                    .makeSnapshot()
                    .overrides
                    .forEach(
                            (key, owner) -> {
                                // Overrides come from this game's current registry but are kept
                                // only for names that stayed in the snapshot, so none point at a
                                // dropped entry.
                                if (snapshot.ids.containsKey(key)) {
                                    snapshot.overrides.put(key, owner);
                                }
                            });
            snapshots.put(entry.getKey(), snapshot);
        }
        // One warning covers all registries, with the total count and the last unknown name seen.
        if (missing > 0) {
            JustReplay.LOGGER.warn(
                    "{} registry entries of this replay are unknown here (mod missing?), e.g. {}",
                    missing,
                    example);
        }
        try {
            // A non-empty result lists refused entries and makes this return false after logging
            // them.
            Multimap<Identifier, Identifier> refused = GameData.injectSnapshot(snapshots, true, false);
            if (refused.isEmpty()) {
                return true;
            }
            JustReplay.LOGGER.error(
                    "Forge refused the registry ids, keeping the ids of this game: {}", refused);
            return false;
        } catch (RuntimeException e) {
            JustReplay.LOGGER.error("Cannot apply the registry ids, keeping the ids of this game", e);
            // Only a thrown exception resets the registries to their frozen ids before returning
            // false.
            GameData.revertToFrozen();
            return false;
        }
    }

    @Override
    public void selfCheck(RegistryIdsBackend.CheckLog log) {
        // The interface's default checks run first, then the encoding round trip, then the
        // missing-entry test.
        RegistryIdsBackend.super.selfCheck(log);
        checkFile(log);
        checkMissingEntries(log);
    }

    private void checkFile(RegistryIdsBackend.CheckLog log) {
        byte[] bytes = encode();
        // Passes only if encoding succeeded and the decoded tables equal a fresh current() taken
        // now.
        boolean same = bytes != null && decode(bytes).tables().equals(current().tables());
        log.log(
                "registry ids file: {} bytes read back the same -> {}",
                bytes == null ? -1 : bytes.length,
                same ? "OK" : "FAIL");
    }

    private void checkMissingEntries(RegistryIdsBackend.CheckLog log) {
        // Starting from the frozen ids makes local and states describe the unchanged game, which
        // every later comparison uses as the reference.
        GameData.revertToFrozen();
        RegistryIdMap local = current();
        List<BlockState> states = states();
        RegistryIdMap recorded = withMissingEntries(local);
        boolean applied = apply(recorded);
        log.log(
                "registry ids with missing entries applied: {} -> {}", applied, applied ? "OK" : "FAIL");
        logMissingEntries(log, "first apply", local, states.size());
        GameData.revertToFrozen();
        logRestored(log, "revert after missing entries", local, states);
        // The same ids applied again after the revert, as on a reconnect.
        applied = apply(recorded);
        log.log(
                "registry ids reconnect after revert: applied {} -> {}",
                applied,
                applied ? "OK" : "FAIL");
        logMissingEntries(log, "reconnect", local, states.size());
        GameData.revertToFrozen();
        logRestored(log, "second revert", local, states);
    }

    /**
     * The local block and item ids with two entries unknown here: one in place of the last entry,
     * which moves up one, and one above it.
     */
    private static RegistryIdMap withMissingEntries(RegistryIdMap local) {
        Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>(local.tables());
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM)) {
            Identifier name = registry.key().identifier();
            RegistryIdMap.Table table = tables.get(name);
            Int2ObjectSortedMap<Identifier> ids = new Int2ObjectRBTreeMap<>(table.ids());
            // Worked example: if the highest block id is 1000 with name N, the result maps 1000 to
            // selftest_missing_inside, 1001 to N and 1002 to selftest_missing_above. An empty
            // table has no last key, and lastIntKey throws.
            int last = ids.lastIntKey();
            Identifier lastKey = ids.remove(last);
            ids.put(last, Identifier.fromNamespaceAndPath("justreplay", "selftest_missing_inside"));
            ids.put(last + 1, lastKey);
            ids.put(last + 2, Identifier.fromNamespaceAndPath("justreplay", "selftest_missing_above"));
            tables.put(name, new RegistryIdMap.Table(ids, table.aliases()));
        }
        return new RegistryIdMap(tables);
    }

    private static void logMissingEntries(
            RegistryIdsBackend.CheckLog log,
            String step,
            RegistryIdMap local,
            int stateCount) {
        // Block and item registries are checked against their local tables, then every block state
        // is checked.
        for (DefaultedRegistry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM)) {
            logMissingEntries(
                    log,
                    step,
                    registry,
                    local.tables().get(registry.key().identifier()).ids());
        }
        // Every block state's id must lead back to the same state.
        int wrong = 0;
        int count = 0;
        // The count must equal the state count taken before the apply, so the changed ids may
        // neither add nor drop block states.
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            count++;
            if (Block.BLOCK_STATE_REGISTRY.byId(Block.BLOCK_STATE_REGISTRY.getId(state)) != state) {
                wrong++;
            }
        }
        log.log(
                "registry ids {}: block states {} of {}, wrong {} -> {}",
                step,
                count,
                stateCount,
                wrong,
                count == stateCount && wrong == 0 ? "OK" : "FAIL");
    }

    private static <T> void logMissingEntries(
            RegistryIdsBackend.CheckLog log,
            String step,
            DefaultedRegistry<T> registry,
            Int2ObjectSortedMap<Identifier> local) {
        // Counting by iteration shows the two unknown entries are not iterated: the count must
        // equal the local table size.
        int iterated = 0;
        //noinspection unused
        for (T ignored : registry) {
            iterated++;
        }
        // local.get(last) is the name that sat at the highest id before the change, so moved is
        // the entry that should now be one id higher.
        int last = local.lastIntKey();
        // The last local entry must have moved up one, the ids of the missing entries give the default.
        T moved = registry.getValue(local.get(last));
        T fallback = registry.getValue(registry.getDefaultKey());
        // With the example above, ids 1000 and 1002 must give the default value and the moved
        // entry must report id 1001.
        boolean ok =
                iterated == local.size()
                        && registry.byId(last) == fallback
                        && registry.byId(last + 2) == fallback
                        && registry.getId(moved) == last + 1;
        log.log(
                "registry ids {} {}: iterated {} of {}, last entry at {} (was {}) -> {}",
                step,
                registry.key().identifier(),
                iterated,
                local.size(),
                registry.getId(moved),
                last,
                ok ? "OK" : "FAIL");
    }

    private void logRestored(
            RegistryIdsBackend.CheckLog log,
            String step,
            RegistryIdMap local,
            List<BlockState> states) {
        // Both the id tables and the ordered block-state list must equal the values captured
        // before the first apply.
        boolean ids = current().tables().equals(local.tables());
        boolean sameStates = states().equals(states);
        log.log(
                "registry ids {}: ids back {}, block states back {} -> {}",
                step,
                ids,
                sameStates,
                ids && sameStates ? "OK" : "FAIL");
    }

    /**
     * Keeps the iteration order of the state registry, so a reordering after a revert makes the
     * list comparison fail.
     */
    private static List<BlockState> states() {
        List<BlockState> states = new ArrayList<>();
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            states.add(state);
        }
        return states;
    }
}
