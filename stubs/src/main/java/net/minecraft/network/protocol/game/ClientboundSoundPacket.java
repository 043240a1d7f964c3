// Stand-in for the host's ClientboundSoundPacket: a sound at a place, a codec and its handler call, written from the mod's local-effect recording.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundPacket(SoundEvent sound, SoundSource source, double x, double y, double z,
        float volume, float pitch, long seed) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSoundPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeIdentifier(p.sound().location());
        buf.writeEnum(p.source());
        // Coordinates are written as full doubles, unlike the real packet, which keeps them as
        // ints in eighths of a block.
        buf.writeDouble(p.x());
        buf.writeDouble(p.y());
        buf.writeDouble(p.z());
        buf.writeFloat(p.volume());
        buf.writeFloat(p.pitch());
        buf.writeLong(p.seed());
    }, buf -> new ClientboundSoundPacket(new SoundEvent(buf.readIdentifier()), buf.readEnum(SoundSource.class),
            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readLong()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSound(this);
    }
}
