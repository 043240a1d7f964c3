// Stand-in for the host's ClientboundTabListPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundTabListPacket(Component header, Component footer) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTabListPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.header());
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.footer());
    }, buf -> new ClientboundTabListPacket(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleTabList(this);
    }
}
