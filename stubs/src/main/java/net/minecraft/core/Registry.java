// Stand-in for the host's Registry: entries by identifier and numeric id, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    int getId(T value);

    Identifier getKey(T value);

    T getValue(Identifier id);

    T byId(int id);

    int size();

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<HolderSet<T>> get(TagKey<T> tag);

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
