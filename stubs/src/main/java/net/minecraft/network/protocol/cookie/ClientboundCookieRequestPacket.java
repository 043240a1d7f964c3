// Stand-in for the host's ClientboundCookieRequestPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.cookie;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;

public record ClientboundCookieRequestPacket(Identifier key) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCookieRequestPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeIdentifier(p.key());
    }, buf -> new ClientboundCookieRequestPacket(buf.readIdentifier()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCookieRequest(this);
    }
}
