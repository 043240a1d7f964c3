// Stand-in for the host's StreamCodec: encodes and decodes values on a buffer, written from the mod's calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return decoder.apply(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.accept(buf, value);
            }
        };
    }

    /** A codec for a value that writes itself with {@code writer} and is read by {@code reader}. */
    static <B, V> StreamCodec<B, V> ofMember(BiConsumer<V, B> writer, Function<B, V> reader) {
        return of((buf, value) -> writer.accept(value, buf), reader);
    }

    /** A codec for a value that carries no data. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        // Any value is accepted on encode here, where the host's unit codec throws
        // IllegalStateException for one not equal to the given value.
        return of((buf, v) -> { }, buf -> value);
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buf, value) -> self.encode(buf, from.apply(value)), buf -> to.apply(self.decode(buf)));
    }
}
