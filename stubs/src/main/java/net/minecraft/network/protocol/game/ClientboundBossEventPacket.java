// Stand-in for the host's ClientboundBossEventPacket: a boss bar's id, operation (0 add, 1 remove), name and progress, a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * Only the id, an int operation, the name and progress here; the game's packet uses operation
 * objects, and its add form also sends colour, overlay and flags.
 */
public record ClientboundBossEventPacket(UUID id, int operation, Component name, float progress) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBossEventPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUUID(p.id());
        buf.writeVarInt(p.operation());
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.name());
        buf.writeFloat(p.progress());
    }, buf -> new ClientboundBossEventPacket(
            buf.readUUID(),
            buf.readVarInt(),
            ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
            buf.readFloat()));

    public static final int ADD = 0;
    public static final int REMOVE = 1;

    public static ClientboundBossEventPacket createAddPacket(LerpingBossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), ADD, event.getName(), event.getProgress());
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, REMOVE, Component.empty(), 0);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBossEvent(this);
    }
}
