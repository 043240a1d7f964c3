// Stand-in for the host's DefaultedRegistry: a mapped registry with a default entry, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Unknown ids give null here, not the default entry as in the game.
 */
public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.withDefaultNamespace(defaultKey);
    }

    public Identifier getDefaultKey() {
        return defaultKey;
    }
}
