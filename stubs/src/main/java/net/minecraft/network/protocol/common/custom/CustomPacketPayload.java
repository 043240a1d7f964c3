// Stand-in for the host's CustomPacketPayload: a payload named by its type id, written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A payload's id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /** Writes the payload's id, then its content: only the brand has a codec here. */
    static void write(FriendlyByteBuf buf, CustomPacketPayload payload) {
        buf.writeIdentifier(payload.type().id());
        if (payload instanceof BrandPayload brand) {
            buf.writeUtf(brand.brand());
        } else if (!(payload instanceof DiscardedPayload)) {
            throw new IllegalArgumentException("No codec for payload " + payload.type().id());
        }
    }

    /** Reads a payload; one without a codec is skipped and read as discarded. */
    static CustomPacketPayload read(FriendlyByteBuf buf) {
        Identifier id = buf.readIdentifier();
        if (id.equals(BrandPayload.TYPE.id())) {
            return new BrandPayload(buf.readUtf());
        }
        buf.skipBytes(buf.readableBytes());
        return new DiscardedPayload(id);
    }
}
