// Stand-in for the host's ClientboundDisguisedChatPacket: a chat message without signature and its chat type id, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * The chat type is a bare int here, unlike the real packet, which carries a bound chat type
 * holding the type and the sender and target names.
 */
public record ClientboundDisguisedChatPacket(Component message, int chatType) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDisguisedChatPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.message());
        buf.writeVarInt(p.chatType());
    }, buf -> new ClientboundDisguisedChatPacket(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleDisguisedChat(this);
    }
}
