// Stand-in for the host's ClientboundLevelEventPacket: a level event at a place, a codec and its handler call, written from the mod's local-effect recording.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * The position goes as three ints and there is no global-event flag, unlike the real packet, which
 * packs the position into one long and carries that flag.
 */
public record ClientboundLevelEventPacket(int type, BlockPos pos, int data) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelEventPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeInt(p.type());
        buf.writeInt(p.pos().getX());
        buf.writeInt(p.pos().getY());
        buf.writeInt(p.pos().getZ());
        buf.writeInt(p.data());
    }, buf -> new ClientboundLevelEventPacket(buf.readInt(), new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()), buf.readInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelEvent(this);
    }
}
