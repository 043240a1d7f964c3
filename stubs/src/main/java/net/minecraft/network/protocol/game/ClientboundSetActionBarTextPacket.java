// Stand-in for the host's ClientboundSetActionBarTextPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetActionBarTextPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.text());
    }, buf -> new ClientboundSetActionBarTextPacket(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetActionBarText(this);
    }
}
