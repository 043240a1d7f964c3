/*
 * Converts NeoForge's client-sync registry snapshots to and from a byte array and a RegistryIdMap,
 * and applies a RegistryIdMap back to the live registries. The byte layout is a varint count
 * followed, for each registry, by its identifier and its snapshot in RegistrySnapshot.STREAM_CODEC
 * form. decode reads that same layout, so encode and decode must change together. snapshot()
 * rebuilds a RegistrySnapshot from a table by writing the table in the codec's layout and decoding
 * it back.
 */
package com.sytelix.justreplay.neoforge;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.format.RegistryIdMap;
import com.sytelix.justreplay.format.RegistryIdsBackend;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.RegistrySnapshot;

/**
 * {@link RegistryIdsBackend} over NeoForge's own machinery: the {@link RegistrySnapshot}s are
 * saved and re-applied.
 */
final class NeoForgeRegistryIds implements RegistryIdsBackend {

    /** The client-sync snapshot, written with the snapshot stream codec. */
    @Override
    public byte[] encode() {
        Map<Identifier, RegistrySnapshot> snapshot =
                RegistryManager.takeSnapshot(RegistryManager.SnapshotType.SYNC_TO_CLIENT);
        // A heap buffer that is released in the finally block on both success and failure.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Layout example: two registries are written as varint 2, then name1 and snapshot1,
            // then name2 and snapshot2.
            buf.writeVarInt(snapshot.size());
            snapshot.forEach((name, ids) -> {
                buf.writeIdentifier(name);
                RegistrySnapshot.STREAM_CODEC.encode(buf, ids);
            });
            // The readable bytes are copied into a fresh array before the finally block frees the
            // buffer.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } catch (Exception e) {
            JustReplay.LOGGER.error("Cannot encode the registry ids", e);
            // An encoding failure is logged and returns null rather than throwing, so callers must
            // handle a null result.
            return null;
        } finally {
            buf.release();
        }
    }

    @Override
    public RegistryIdMap decode(byte[] bytes) {
        // wrappedBuffer reads the given array directly. Unlike encode, nothing is caught here, so
        // truncated or malformed bytes throw to the caller; the buffer is still released.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            int count = buf.readVarInt();
            Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>();
            for (int i = 0; i < count; i++) {
                Identifier name = buf.readIdentifier();
                // If a registry name appears twice, the later table replaces the earlier one.
                tables.put(name, table(RegistrySnapshot.STREAM_CODEC.decode(buf)));
            }
            return new RegistryIdMap(tables);
        } finally {
            buf.release();
        }
    }

    /** The current ids, as they are synced to clients. */
    @Override
    public RegistryIdMap current() {
        Map<Identifier, RegistryIdMap.Table> tables = new HashMap<>();
        RegistryManager.takeSnapshot(RegistryManager.SnapshotType.SYNC_TO_CLIENT)
                .forEach((name, snapshot) -> tables.put(name, table(snapshot)));
        return new RegistryIdMap(tables);
    }

    /** Re-applies the embedded ids; unknown entries are only logged. */
    @Override
    public boolean apply(RegistryIdMap ids) {
        Map<Identifier, RegistrySnapshot> snapshots = new HashMap<>();
        // Every table is turned back into a snapshot before any is applied.
        ids.tables().forEach((name, table) -> snapshots.put(name, snapshot(table)));
        // The returned set holds the keys of entries that could not be matched.
        Set<ResourceKey<?>> missing = RegistryManager.applySnapshot(snapshots, false);
        if (!missing.isEmpty()) {
            JustReplay.LOGGER.warn(
                    "{} registry entries of this replay are unknown here (mod missing?), e.g. {}",
                    missing.size(), missing.iterator().next());
        }
        // Returns true in every case; unknown entries only produce the warning.
        return true;
    }

    private static RegistryIdMap.Table table(RegistrySnapshot snapshot) {
        // A table keeps only the snapshot's ids and aliases.
        return new RegistryIdMap.Table(snapshot.getIds(), snapshot.getAliases());
    }

    /** Rebuilds a snapshot by writing the table in the codec's layout and decoding it. */
    private static RegistrySnapshot snapshot(RegistryIdMap.Table table) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Writes two maps in order: ids with varint keys and identifier values, then aliases
            // from identifier to identifier. This order has to match what STREAM_CODEC.decode
            // reads next.
            buf.writeMap(table.ids(), (out, value) -> out.writeVarInt(value),
                    (out, value) -> out.writeIdentifier(value));
            buf.writeMap(table.aliases(), (out, value) -> out.writeIdentifier(value),
                    (out, value) -> out.writeIdentifier(value));
            return RegistrySnapshot.STREAM_CODEC.decode(buf);
        } finally {
            buf.release();
        }
    }
}
