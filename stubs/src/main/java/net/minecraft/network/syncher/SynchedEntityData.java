// Stand-in for the host's SynchedEntityData: an entity's tracked values by id, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public class SynchedEntityData {
    private DataItem<?>[] itemsById = new DataItem<?>[0];

    /** Adds a tracked value with its default; ids are dense from 0. */
    public <T> void define(int id, T defaultValue) {
        if (id >= itemsById.length) {
            itemsById = java.util.Arrays.copyOf(itemsById, id + 1);
        }
        // Redefining an id silently replaces the earlier item here, where the game rejects a
        // duplicate id.
        itemsById[id] = new DataItem<>(id, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int id) {
        return (T) itemsById[id].getValue();
    }

    @SuppressWarnings("unchecked")
    public <T> void set(int id, T value) {
        ((DataItem<T>) itemsById[id]).setValue(value);
    }

    /** The values that differ from their defaults, or null when none does. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                values.add(item.value());
            }
        }
        return values.isEmpty() ? null : values;
    }

    /** Sets the received values; ids this entity does not track are skipped. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            // Ids this entity does not track are skipped here; the game has no such check.
            if (value.id() >= 0 && value.id() < itemsById.length && itemsById[value.id()] != null) {
                set(value.id(), value.value());
            }
        }
    }

    /** One tracked value and its default. */
    public static class DataItem<T> {
        private final int id;
        private final T initialValue;
        private T value;

        public DataItem(int id, T value) {
            this.id = id;
            this.initialValue = value;
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        public DataValue<T> value() {
            return new DataValue<>(id, value);
        }
    }

    /** A tracked value as sent: its id and value, written with a tag for the value's kind. */
    public record DataValue<T>(int id, T value) {
        public static void writeAll(RegistryFriendlyByteBuf buf, List<DataValue<?>> values) {
            buf.writeVarInt(values.size());
            for (DataValue<?> v : values) {
                buf.writeVarInt(v.id());
                writeValue(buf, v.value());
            }
        }

        public static List<DataValue<?>> readAll(RegistryFriendlyByteBuf buf) {
            int size = buf.readVarInt();
            List<DataValue<?>> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                values.add(new DataValue<>(buf.readVarInt(), readValue(buf)));
            }
            return values;
        }

        private static void writeValue(RegistryFriendlyByteBuf buf, Object value) {
            // The game codes a value with the serializer registered for its accessor, but this
            // stub picks a tag from the value's runtime type, so any other type, or null, throws.
            switch (value) {
                case Byte b -> buf.writeByte(0).writeByte(b);
                case Integer i -> buf.writeByte(1).writeInt(i);
                case Long l -> buf.writeByte(2).writeLong(l);
                case Float f -> buf.writeByte(3).writeFloat(f);
                case Boolean b -> buf.writeByte(4).writeBoolean(b);
                case String s -> {
                    buf.writeByte(5);
                    buf.writeUtf(s);
                }
                case Component c -> {
                    buf.writeByte(6);
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, c);
                }
                case UUID u -> {
                    buf.writeByte(7);
                    buf.writeUUID(u);
                }
                case Optional<?> o -> {
                    buf.writeByte(8);
                    buf.writeBoolean(o.isPresent());
                    o.ifPresent(inner -> writeValue(buf, inner));
                }
                case null, default -> throw new IllegalArgumentException("No codec for entity data value " + value);
            }
        }

        private static Object readValue(RegistryFriendlyByteBuf buf) {
            return switch (buf.readByte()) {
                case 0 -> buf.readByte();
                case 1 -> buf.readInt();
                case 2 -> buf.readLong();
                case 3 -> buf.readFloat();
                case 4 -> buf.readBoolean();
                case 5 -> buf.readUtf();
                case 6 -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                case 7 -> buf.readUUID();
                case 8 -> buf.readBoolean() ? Optional.of(readValue(buf)) : Optional.empty();
                default -> throw new IllegalStateException("Unknown entity data kind");
            };
        }
    }
}
