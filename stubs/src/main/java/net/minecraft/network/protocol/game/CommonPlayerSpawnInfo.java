// Stand-in for the host's CommonPlayerSpawnInfo: the spawn state a login or respawn carries, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** The dimension type travels as its key; the last death location is not carried. */
public record CommonPlayerSpawnInfo(Holder<?> dimensionType, ResourceKey<Level> dimension, long seed, GameType gameType,
        GameType previousGameType, boolean isDebug, boolean isFlat, Optional<?> lastDeathLocation, int portalCooldown,
        int seaLevel) {
    private static final ResourceKey<?> DIMENSION_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CommonPlayerSpawnInfo> STREAM_CODEC = StreamCodec.of((buf, s) -> {
        buf.writeIdentifier(((Holder.Reference<?>) s.dimensionType()).key().identifier());
        buf.writeIdentifier(s.dimension().identifier());
        buf.writeLong(s.seed());
        // Game modes go out as var-ints, with -1 for no previous mode; the real codec writes them
        // as single bytes.
        buf.writeVarInt(s.gameType().getId());
        buf.writeVarInt(s.previousGameType() == null ? -1 : s.previousGameType().getId());
        buf.writeBoolean(s.isDebug());
        buf.writeBoolean(s.isFlat());
        buf.writeVarInt(s.portalCooldown());
        buf.writeVarInt(s.seaLevel());
    }, buf -> {
        // The decoded type holds only its key and no value, whereas the real codec resolves it
        // through the registries.
        Holder<?> type = new Holder.Reference<>(new ResourceKey<>(DIMENSION_TYPE.identifier(), buf.readIdentifier()), null);
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readIdentifier());
        long seed = buf.readLong();
        GameType gameType = GameType.byId(buf.readVarInt());
        int previous = buf.readVarInt();
        return new CommonPlayerSpawnInfo(type, dimension, seed, gameType, previous < 0 ? null : GameType.byId(previous),
                buf.readBoolean(), buf.readBoolean(), Optional.empty(), buf.readVarInt(), buf.readVarInt());
    });
}
