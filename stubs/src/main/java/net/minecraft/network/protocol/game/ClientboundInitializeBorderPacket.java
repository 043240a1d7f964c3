// Stand-in for the host's ClientboundInitializeBorderPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Only the centre and one size are carried, unlike the real packet, which also sends old and new
 * size, lerp time, absolute maximum size and warning distance and time.
 */
public record ClientboundInitializeBorderPacket(double centerX, double centerZ, double size) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundInitializeBorderPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeDouble(p.centerX());
        buf.writeDouble(p.centerZ());
        buf.writeDouble(p.size());
    }, buf -> new ClientboundInitializeBorderPacket(
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble()));

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this(border.getCenterX(), border.getCenterZ(), border.getSize());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleInitializeBorder(this);
    }
}
