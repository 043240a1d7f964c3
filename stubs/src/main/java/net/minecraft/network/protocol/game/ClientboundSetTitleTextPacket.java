// Stand-in for the host's ClientboundSetTitleTextPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetTitleTextPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.text());
    }, buf -> new ClientboundSetTitleTextPacket(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetTitleText(this);
    }
}
