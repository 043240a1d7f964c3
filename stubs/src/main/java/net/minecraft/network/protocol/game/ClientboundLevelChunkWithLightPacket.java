// Stand-in for the host's ClientboundLevelChunkWithLightPacket: a chunk column's position and its non-air blocks, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * A flat list of non-air blocks is sent, unlike the real packet, which sends heightmaps, sectioned
 * palette data, block entities and light data.
 */
public record ClientboundLevelChunkWithLightPacket(int x, int z, List<BlockEntry> blocks) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.x());
        buf.writeVarInt(p.z());
        buf.writeVarInt(p.blocks().size());
        for (BlockEntry block : p.blocks()) {
            buf.writeByte(block.localX() << 4 | block.localZ());
            buf.writeVarInt(block.y());
            buf.writeVarInt(block.stateId());
        }
    }, buf -> {
        int x = buf.readVarInt();
        int z = buf.readVarInt();
        int count = buf.readVarInt();
        List<BlockEntry> blocks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int xz = buf.readUnsignedByte();
            blocks.add(new BlockEntry(xz >> 4, buf.readVarInt(), xz & 15, buf.readVarInt()));
        }
        return new ClientboundLevelChunkWithLightPacket(x, z, List.copyOf(blocks));
    });

    /** One non-air block: x and z within the column (0..15), y, and its state's id in Block.BLOCK_STATE_REGISTRY. */
    public record BlockEntry(int localX, int y, int localZ, int stateId) {
    }

    /** A column with no blocks in it. */
    public ClientboundLevelChunkWithLightPacket(int x, int z) {
        this(x, z, List.of());
    }

    /** The chunk's position and every non-air block it holds; the stand-in sends no light. */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        // The light engine and both bit sets are ignored; only the chunk's blocks are read.
        this(chunk.getPos().x(), chunk.getPos().z(), entries(chunk));
    }

    private static List<BlockEntry> entries(LevelChunk chunk) {
        List<BlockEntry> blocks = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : chunk.getBlocks().entrySet()) {
            BlockPos pos = e.getKey();
            blocks.add(new BlockEntry(pos.getX() & 15, pos.getY(), pos.getZ() & 15, Block.getId(e.getValue())));
        }
        return List.copyOf(blocks);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
