// Stand-in for the host's ClientboundResourcePackPushPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * The game's packet also writes an optional prompt after the required flag; this one stops at the
 * flag.
 */
public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundResourcePackPushPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUUID(p.id());
        buf.writeUtf(p.url());
        buf.writeUtf(p.hash());
        buf.writeBoolean(p.required());
    }, buf -> new ClientboundResourcePackPushPacket(
            buf.readUUID(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readBoolean()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleResourcePackPush(this);
    }
}
