// Stand-in for Forge's channel: messages by index, each written as its varint index and then its fields, written from the mod's calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

public class SimpleChannel {
    private final Identifier name;
    private final List<Message<?>> messages = new ArrayList<>();

    public SimpleChannel(Identifier name) {
        this.name = name;
    }

    public Identifier getName() {
        return name;
    }

    /** The next index goes to this message type. */
    public <M> SimpleChannel messageBuilder(Class<M> type, BiConsumer<M, RegistryFriendlyByteBuf> encoder) {
        messages.add(new Message<>(type, encoder));
        return this;
    }

    public void encode(RegistryFriendlyByteBuf buf, Object message) {
        for (int index = 0; index < messages.size(); index++) {
            if (messages.get(index).type().isInstance(message)) {
                buf.writeVarInt(index);
                messages.get(index).write(message, buf);
                return;
            }
        }
        throw new IllegalArgumentException("No message of " + message.getClass() + " on " + name);
    }

    private record Message<M>(Class<M> type, BiConsumer<M, RegistryFriendlyByteBuf> encoder) {
        void write(Object message, RegistryFriendlyByteBuf buf) {
            encoder.accept(type.cast(message), buf);
        }
    }
}
