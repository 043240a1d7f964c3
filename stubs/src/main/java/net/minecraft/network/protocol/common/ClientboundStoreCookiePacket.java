// Stand-in for the host's ClientboundStoreCookiePacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;

public record ClientboundStoreCookiePacket(Identifier key, byte[] payload) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundStoreCookiePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeIdentifier(p.key());
        // No payload length cap here, unlike the game's codec, which rejects oversized cookies.
        buf.writeByteArray(p.payload());
    }, buf -> new ClientboundStoreCookiePacket(buf.readIdentifier(), buf.readByteArray()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleStoreCookie(this);
    }
}
