// Stand-in for the host's ClientboundTickingStatePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundTickingStatePacket(float tickRate, boolean isFrozen) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTickingStatePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeFloat(p.tickRate());
        buf.writeBoolean(p.isFrozen());
    }, buf -> new ClientboundTickingStatePacket(buf.readFloat(), buf.readBoolean()));

    public float getTickRate() {
        return tickRate;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleTickingState(this);
    }
}
