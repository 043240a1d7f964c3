// Stand-in for the host's FriendlyByteBuf: a netty buffer with the protocol's reads and writes, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** Reads or writes one value of type T on a buffer of type B. */
    @FunctionalInterface
    public interface Reader<B, T> extends Function<B, T> {
    }

    @FunctionalInterface
    public interface Writer<B, T> {
        void accept(B buf, T value);
    }

    public static <B extends ByteBuf, T> void writeNullable(B buf, T value, StreamCodec<? super B, T> codec) {
        buf.writeBoolean(value != null);
        if (value != null) {
            codec.encode(buf, value);
        }
    }

    public static <B extends ByteBuf, T> T readNullable(B buf, StreamCodec<? super B, T> codec) {
        return buf.readBoolean() ? codec.decode(buf) : null;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Only the character count is checked here, with IllegalArgumentException; the host also
        // checks the encoded byte length and throws EncoderException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        writeByteArray(text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        String text = new String(readByteArray(), StandardCharsets.UTF_8);
        // Only the character count is checked here, after decoding, with IllegalStateException;
        // the host's readUtf first rejects a byte length over three times maxLength and throws
        // DecoderException.
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        // A bad length throws IllegalStateException here, where the host's readByteArray throws
        // DecoderException.
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("Byte array of " + length + " bytes, " + readableBytes() + " readable");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public <E extends Enum<E>> void writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = new BitSet(values.length);
        for (E value : set) {
            bits.set(value.ordinal());
        }
        writeFixedBitSet(bits, values.length);
    }

    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = readFixedBitSet(values.length);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < values.length; i++) {
            if (bits.get(i)) {
                set.add(values[i]);
            }
        }
        return set;
    }

    public void writeFixedBitSet(BitSet bits, int size) {
        byte[] bytes = new byte[(size + 7) / 8];
        byte[] set = bits.toByteArray();
        // Bytes past (size + 7) / 8 are dropped silently here, where the host throws
        // EncoderException when the set is longer than size.
        System.arraycopy(set, 0, bytes, 0, Math.min(set.length, bytes.length));
        writeBytes(bytes);
    }

    public BitSet readFixedBitSet(int size) {
        byte[] bytes = new byte[(size + 7) / 8];
        readBytes(bytes);
        return BitSet.valueOf(bytes);
    }

    public <T> void writeCollection(Collection<T> values, Writer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T value : values) {
            writer.accept(this, value);
        }
    }

    public <T> List<T> readList(Reader<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(reader.apply(this));
        }
        return list;
    }

    public <K, V> void writeMap(Map<K, V> map, Writer<? super FriendlyByteBuf, K> keyWriter, Writer<? super FriendlyByteBuf, V> valueWriter) {
        writeVarInt(map.size());
        map.forEach((key, value) -> {
            keyWriter.accept(this, key);
            valueWriter.accept(this, value);
        });
    }

    public <K, V> Map<K, V> readMap(Reader<? super FriendlyByteBuf, K> keyReader, Reader<? super FriendlyByteBuf, V> valueReader) {
        int size = readVarInt();
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            K key = keyReader.apply(this);
            map.put(key, valueReader.apply(this));
        }
        return map;
    }

    public <T> void writeNullable(T value, Writer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) {
            writer.accept(this, value);
        }
    }

    public <T> T readNullable(Reader<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    public <T> T readById(IntFunction<T> byId) {
        return byId.apply(readVarInt());
    }
}
