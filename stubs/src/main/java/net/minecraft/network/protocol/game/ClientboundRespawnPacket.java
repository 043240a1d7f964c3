// Stand-in for the host's ClientboundRespawnPacket: its fields, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo, byte dataToKeep) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRespawnPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        CommonPlayerSpawnInfo.STREAM_CODEC.encode(buf, p.commonPlayerSpawnInfo());
        buf.writeByte(p.dataToKeep());
    }, buf -> new ClientboundRespawnPacket(CommonPlayerSpawnInfo.STREAM_CODEC.decode(buf), buf.readByte()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
