// Stand-in for the host's ClientboundSystemChatPacket: a server message for the chat or the action bar, a codec and its handler call, written from the integrated server's command replies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSystemChatPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.content());
        buf.writeBoolean(p.overlay());
    }, buf -> new ClientboundSystemChatPacket(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readBoolean()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSystemChat(this);
    }
}
