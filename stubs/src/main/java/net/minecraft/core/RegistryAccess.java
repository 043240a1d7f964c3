// Stand-in for the host's RegistryAccess: the registries of a connection, written from the mod's calls.
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Stream<RegistryEntry<?>> registries();

    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new RegistryAccess() {
            @Override
            public Stream<RegistryEntry<?>> registries() {
                return root.keySet().stream().map(id -> entry(root.getValue(id)));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                Registry<?> registry = root.getValue(key.identifier());
                if (registry == null) {
                    throw new IllegalStateException("Missing registry: " + key);
                }
                return (HolderLookup.RegistryLookup<T>) registry;
            }
        };
    }

    private static <T> RegistryEntry<T> entry(Registry<T> registry) {
        return new RegistryEntry<>(registry.key(), registry);
    }

    /** One registry and its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }
}
