// Stand-in for the host's ClientboundSetTimePacket: the game time and the clocks' states, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;

/** Clocks travel as their registry keys and are read back as the entries of the buffer's registries. */
public record ClientboundSetTimePacket(long gameTime, Map<Holder<WorldClock>, ClockNetworkState> clockUpdates)
        implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetTimePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeLong(p.gameTime());
        buf.writeMap(p.clockUpdates(), (b, clock) -> b.writeIdentifier(((Holder.Reference<WorldClock>) clock).key().identifier()), (b, state) -> {
            b.writeLong(state.totalTicks());
            b.writeFloat(state.partialTick());
            b.writeFloat(state.rate());
        });
    }, buf -> {
        long gameTime = buf.readLong();
        HolderLookup.RegistryLookup<WorldClock> clocks = buf.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK);
        Map<Holder<WorldClock>, ClockNetworkState> updates = new LinkedHashMap<>(buf.readMap(
                b -> clocks.getOrThrow(ResourceKey.create(Registries.WORLD_CLOCK, b.readIdentifier())),
                b -> new ClockNetworkState(b.readLong(), b.readFloat(), b.readFloat())));
        return new ClientboundSetTimePacket(gameTime, updates);
    });

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetTime(this);
    }
}
