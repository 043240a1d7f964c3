package com.sytelix.justreplay.record;

import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.platform.ClientPlatform;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;

/**
 * Encodes and decodes clientbound game packets with the codec bound to one connection.
 * Platform-specific parts go through {@link ClientPlatform}.
 */
public final class PacketCodec {

    private final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec;
    private final RegistryAccess registryAccess;

    /** Identifies the connection this codec was built for. */
    private final Object connectionToken;

    private volatile BiConsumer<Packet<?>, Throwable> onSubFailure;

    private PacketCodec(ClientPacketListener listener) {
        this.registryAccess = listener.registryAccess();
        this.connectionToken = ClientPlatform.get().connectionToken(listener);
        // The codec is bound through the listener's buffer decorator, so it only fits that
        // connection.
        this.codec = GameProtocols.CLIENTBOUND_TEMPLATE.bind(ClientPlatform.get().bufDecorator(listener)).codec();
    }

    public static PacketCodec of(ClientPacketListener listener) {
        return new PacketCodec(listener);
    }

    /** True if the listener has the same registries and the same connection. */
    public boolean matches(ClientPacketListener listener) {
        // Both checks compare references, so an equal but distinct registry object does not match.
        return listener.registryAccess() == registryAccess
                && ClientPlatform.get().connectionToken(listener) == connectionToken;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** A bundle sub-packet the codec cannot re-encode is skipped, not aborting the bundle. */
    public void onSubPacketFailure(BiConsumer<Packet<?>, Throwable> handler) {
        this.onSubFailure = handler;
    }

    /** Bundles are encoded as their separate sub-packets. */
    public void encode(Packet<?> packet, Consumer<byte[]> sink) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            // The call is recursive, so nested bundles flatten too. Only sub-packet failures are
            // caught; a failure on a plain packet reaches the caller.
            for (Packet<? super ClientGamePacketListener> sub : bundle.subPackets()) {
                try {
                    encode(sub, sink);
                } catch (Throwable t) {
                    // With no handler set, a failing sub-packet is dropped silently.
                    if (onSubFailure != null) {
                        onSubFailure.accept(sub, t);
                    }
                }
            }
            return;
        }
        // Reuses a thread-local buffer; a re-entrant call gets its own temporary buffer instead.
        Scratch scratch = SCRATCH.get();
        ByteBuf buf = scratch.busy ? Unpooled.buffer(256) : scratch.buf;
        // Only the shared buffer is returned to the scratch; a temporary one is released here.
        boolean shared = buf == scratch.buf;
        scratch.busy |= shared;
        byte[] bytes;
        try {
            buf.clear();
            codec.encode(buf, (Packet) packet);
            // The bytes are copied out, so the sink never holds the reusable buffer.
            bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
        } finally {
            if (shared) {
                scratch.busy = false;
                scratch.trim();
            } else {
                buf.release();
            }
        }
        // Runs after the buffer is freed, so patchEncoded only ever sees the copied array.
        sink.accept(ReplayCompat.patchEncoded(packet, bytes));
    }

    /** Per-thread encode buffer, replaced by a fresh one when it grows past {@code MAX_KEPT}. */
    private static final class Scratch {
        private static final int INITIAL = 8 * 1024;
        /**
         * Buffers start at 8 KiB and are dropped once they grow past 1 MiB.
         */
        private static final int MAX_KEPT = 1024 * 1024;
        ByteBuf buf = Unpooled.buffer(INITIAL);
        boolean busy;

        void trim() {
            if (buf.capacity() > MAX_KEPT) {
                buf.release();
                buf = Unpooled.buffer(INITIAL);
            }
        }
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    // -2: not probed yet, -1: unknown.
    private int customPayloadId = -2;

    /**
     * @return the payload identifier of a custom payload packet the client cannot decode,
     *         or {@code null} otherwise.
     */
    public Identifier unregisteredPayload(byte[] data) {
        if (customPayloadId == -2) {
            // Set before probing, so a failed probe leaves -1 and is never retried.
            customPayloadId = -1;
            try {
                // Learn the custom payload packet id by encoding a probe packet.
                byte[][] probe = new byte[1][];
                encode(new ClientboundCustomPayloadPacket(new BrandPayload("justreplay")), b -> probe[0] = b);
                // An encoded packet starts with its packet id as a VarInt.
                customPayloadId = new FriendlyByteBuf(Unpooled.wrappedBuffer(probe[0])).readVarInt();
            } catch (Throwable ignored) {
            }
        }
        if (customPayloadId < 0) {
            return null;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        try {
            if (buf.readVarInt() != customPayloadId) {
                return null;
            }
            Identifier id = buf.readIdentifier();
            // Returns null for payloads the client can decode. Any read error also yields null.
            return ClientPlatform.get().canDecodePayload(id) ? null : id;
        } catch (Throwable ignored) {
            return null;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    public Packet<? super ClientGamePacketListener> decode(byte[] data) {
        ByteBuf buf = Unpooled.wrappedBuffer(data);
        try {
            return (Packet<? super ClientGamePacketListener>) codec.decode(buf);
        } finally {
            buf.release();
        }
    }
}
