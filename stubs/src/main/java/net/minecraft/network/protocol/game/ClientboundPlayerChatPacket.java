// Stand-in for the host's ClientboundPlayerChatPacket: a signed chat message's text, filter and chat type, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.FilterMask;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** The signature is not carried; the filter is kept as the bits of the hidden characters. */
public record ClientboundPlayerChatPacket(UUID sender, Body body, Component unsignedContent, BitSet filterBits, int chatType)
        implements Packet<ClientGamePacketListener> {
    /**
     * Unlike the game's codec, this one writes no message index, timestamp, salt or last-seen
     * list, sends the filter as bare bits with no mask type, and sends the chat type as a plain
     * int rather than a bound chat type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerChatPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUUID(p.sender());
        buf.writeUtf(p.body().content());
        FriendlyByteBuf.writeNullable(buf, p.unsignedContent(), ComponentSerialization.TRUSTED_STREAM_CODEC);
        buf.writeByteArray(p.filterBits().toByteArray());
        buf.writeVarInt(p.chatType());
    }, buf -> new ClientboundPlayerChatPacket(buf.readUUID(), new Body(buf.readUtf()),
            FriendlyByteBuf.readNullable(buf, ComponentSerialization.TRUSTED_STREAM_CODEC),
            BitSet.valueOf(buf.readByteArray()), buf.readVarInt()));

    public FilterMask filterMask() {
        return new FilterMask(filterBits);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerChat(this);
    }

    /** The message text the sender signed. */
    public record Body(String content) {
    }
}
