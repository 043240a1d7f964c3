// Stand-in for Fabric API's RegistryAttributeHolder: the attributes of one registry, written from the mod's calls.
package net.fabricmc.fabric.api.event.registry;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

public final class RegistryAttributeHolder {
    private static final Map<ResourceKey<?>, RegistryAttributeHolder> HOLDERS = new ConcurrentHashMap<>();

    private final Set<RegistryAttribute> attributes = EnumSet.noneOf(RegistryAttribute.class);

    private RegistryAttributeHolder() {
    }

    public static RegistryAttributeHolder get(ResourceKey<?> registryKey) {
        return HOLDERS.computeIfAbsent(registryKey, key -> new RegistryAttributeHolder());
    }

    /**
     * Only records the attribute. Fabric syncs a SYNCED registry's ids to clients, which nothing
     * here does.
     */
    public synchronized RegistryAttributeHolder addAttribute(RegistryAttribute attribute) {
        attributes.add(attribute);
        return this;
    }

    public synchronized boolean hasAttribute(RegistryAttribute attribute) {
        return attributes.contains(attribute);
    }
}
