// Stand-in for the host's ClientboundBlockUpdatePacket: one block's new state, a codec and its handler call, written from the integrated server's setblock.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBlockUpdatePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // Three ints here; the game packs the position into a single long.
        buf.writeInt(p.pos().getX());
        buf.writeInt(p.pos().getY());
        buf.writeInt(p.pos().getZ());
        buf.writeVarInt(Block.getId(p.blockState()));
    }, buf -> new ClientboundBlockUpdatePacket(new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()),
            Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt())));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockUpdate(this);
    }
}
