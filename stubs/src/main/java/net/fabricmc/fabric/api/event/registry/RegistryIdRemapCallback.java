// Stand-in for Fabric API's RegistryIdRemapCallback: called after a registry's ids are remapped, written from the mod's calls.
package net.fabricmc.fabric.api.event.registry;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Registry;

@FunctionalInterface
public interface RegistryIdRemapCallback<T> {
    void onRemap(RemapState<T> state);

    /** One event per registry. */
    @SuppressWarnings("unchecked")
    static <T> Event<RegistryIdRemapCallback<T>> event(Registry<T> registry) {
        return (Event<RegistryIdRemapCallback<T>>) (Event<?>) Events.BY_REGISTRY.computeIfAbsent(registry,
                r -> new Event<RegistryIdRemapCallback<Object>>(listeners -> state -> {
                    for (RegistryIdRemapCallback<Object> listener : listeners) {
                        listener.onRemap(state);
                    }
                }));
    }

    /** What the remap changed; the mod reads nothing from it. */
    interface RemapState<T> {
    }

    final class Events {
        private static final Map<Registry<?>, Event<RegistryIdRemapCallback<Object>>> BY_REGISTRY =
                Collections.synchronizedMap(new IdentityHashMap<>());

        private Events() {
        }
    }
}
