// Stand-in for the host's ClientboundGameEventPacket: a game event kind and its value, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    private static final List<Type> TYPES = new ArrayList<>();
    public static final Type START_RAINING = new Type();
    public static final Type STOP_RAINING = new Type();
    public static final Type CHANGE_GAME_MODE = new Type();
    public static final Type WIN_GAME = new Type();
    public static final Type DEMO_EVENT = new Type();
    public static final Type RAIN_LEVEL_CHANGE = new Type();
    public static final Type THUNDER_LEVEL_CHANGE = new Type();
    public static final Type IMMEDIATE_RESPAWN = new Type();
    public static final Type LIMITED_CRAFTING = new Type();
    public static final Type LEVEL_CHUNKS_LOAD_START = new Type();

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundGameEventPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeByte(p.event().id);
        buf.writeFloat(p.param());
    }, buf -> new ClientboundGameEventPacket(TYPES.get(buf.readUnsignedByte()), buf.readFloat()));

    public Type getEvent() {
        return event;
    }

    public float getParam() {
        return param;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleGameEvent(this);
    }

    /** A game event kind, numbered in the order of the constants above. */
    public static final class Type {
        private final int id;

        private Type() {
            // Ids follow the order of declaration, so START_RAINING gets 0, unlike the real class,
            // which gives each type a fixed id; bytes from the real game decode to other types
            // here.
            this.id = TYPES.size();
            TYPES.add(this);
        }
    }
}
