// Stand-in for the host's MappedRegistry: entries in a dense id list and maps, written from the mod's calls.
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ObjectList<Holder.Reference<T>> byId = new ObjectArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // A duplicate id or value is accepted and adds a second id entry, while the game throws
        // IllegalStateException.
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.add(holder);
        byLocation.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T byId(int id) {
        Holder.Reference<T> holder = id >= 0 && id < byId.size() ? byId.get(id) : null;
        return holder == null ? null : holder.value();
    }

    @Override
    public int size() {
        return byLocation.size();
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<Identifier> keySet() {
        return byLocation.keySet();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<HolderSet<T>> get(TagKey<T> tag) {
        // Nothing ever fills tags, so every tag lookup is empty here, unlike the game, where
        // loaded tags give their members.
        List<Holder<T>> members = tags.get(tag);
        return members == null ? Optional.empty() : Optional.of(members::stream);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byId.stream().filter(Objects::nonNull);
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        return get(entryKey.identifier()).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().filter(Objects::nonNull).map(Holder.Reference::value).iterator();
    }
}
