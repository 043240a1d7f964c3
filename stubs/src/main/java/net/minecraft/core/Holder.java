// Stand-in for the host's Holder: a value, with a registry-bound Reference kind, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        // Each call gives a new lambda that equals only itself, while the game's direct holder is
        // a record that is equal by value.
        return () -> value;
    }

    /** A registry entry: its key and value. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Reference<?> other && key.equals(other.key) && java.util.Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
