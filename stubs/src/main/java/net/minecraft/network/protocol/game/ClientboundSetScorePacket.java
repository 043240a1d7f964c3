// Stand-in for the host's ClientboundSetScorePacket: a score (its number format is not carried), a codec and its handler call, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetScorePacket(String owner, String objectiveName, int score, Optional<Component> display) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetScorePacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUtf(p.owner());
        buf.writeUtf(p.objectiveName());
        buf.writeVarInt(p.score());
        buf.writeNullable(p.display().orElse(null), (b, c) -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode((RegistryFriendlyByteBuf) b, c));
    }, buf -> new ClientboundSetScorePacket(
            buf.readUtf(),
            buf.readUtf(),
            buf.readVarInt(),
            Optional.ofNullable(buf.readNullable(b -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode((RegistryFriendlyByteBuf) b)))));

    /**
     * The number format argument is dropped here, while the real constructor keeps it in the
     * record.
     */
    public ClientboundSetScorePacket(String owner, String objectiveName, int score, Optional<Component> display, Optional<?> numberFormat) {
        this(owner, objectiveName, score, display);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetScore(this);
    }
}
