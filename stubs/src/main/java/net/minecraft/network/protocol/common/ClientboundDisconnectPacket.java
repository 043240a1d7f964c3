// Stand-in for the host's ClientboundDisconnectPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * The game's packet is handled through ClientCommonPacketListener; this stub binds it to
 * ClientGamePacketListener instead.
 */
public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDisconnectPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.reason());
    }, buf -> new ClientboundDisconnectPacket(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleDisconnect(this);
    }
}
