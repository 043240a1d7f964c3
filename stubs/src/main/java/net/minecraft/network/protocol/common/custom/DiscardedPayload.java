// Stand-in for the host's DiscardedPayload: a payload this client has no codec for, only its id kept, written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public record DiscardedPayload(Identifier id) implements CustomPacketPayload {
    @Override
    public Type<DiscardedPayload> type() {
        return new Type<>(id);
    }
}
