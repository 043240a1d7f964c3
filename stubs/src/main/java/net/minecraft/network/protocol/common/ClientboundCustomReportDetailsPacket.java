// Stand-in for the host's ClientboundCustomReportDetailsPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.common;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundCustomReportDetailsPacket(Map<String, String> details) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomReportDetailsPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // No caps on entry count or string length here, unlike the game's codec, which limits
        // both.
        buf.writeMap(p.details(), FriendlyByteBuf::writeUtf, FriendlyByteBuf::writeUtf);
    }, buf -> new ClientboundCustomReportDetailsPacket(buf.readMap(FriendlyByteBuf::readUtf, FriendlyByteBuf::readUtf)));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCustomReportDetails(this);
    }
}
