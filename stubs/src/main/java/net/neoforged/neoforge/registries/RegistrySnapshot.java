// Stand-in for NeoForge's RegistrySnapshot: one registry's ids and aliases, written from the mod's calls.
package net.neoforged.neoforge.registries;

import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * This stub is built straight from the two maps, while NeoForge's snapshot is built from a live
 * registry and can also keep a full backup of it.
 */
public final class RegistrySnapshot {
    /** The ids map (varint id to name), then the aliases (name to name). */
    public static final StreamCodec<FriendlyByteBuf, RegistrySnapshot> STREAM_CODEC = StreamCodec.of(
            (buf, snapshot) -> {
                buf.writeMap(snapshot.ids, (out, id) -> out.writeVarInt(id), (out, name) -> out.writeIdentifier(name));
                buf.writeMap(snapshot.aliases, (out, name) -> out.writeIdentifier(name), (out, name) -> out.writeIdentifier(name));
            },
            buf -> new RegistrySnapshot(
                    new Int2ObjectRBTreeMap<>(buf.readMap(in -> in.readVarInt(), in -> in.readIdentifier())),
                    buf.readMap(in -> in.readIdentifier(), in -> in.readIdentifier())));

    private final Int2ObjectSortedMap<Identifier> ids;
    private final Map<Identifier, Identifier> aliases;

    public RegistrySnapshot(Int2ObjectSortedMap<Identifier> ids, Map<Identifier, Identifier> aliases) {
        this.ids = ids;
        this.aliases = aliases;
    }

    public Int2ObjectSortedMap<Identifier> getIds() {
        return ids;
    }

    public Map<Identifier, Identifier> getAliases() {
        return aliases;
    }
}
