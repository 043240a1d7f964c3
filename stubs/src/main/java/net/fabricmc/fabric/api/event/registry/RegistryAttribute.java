// Stand-in for Fabric API's RegistryAttribute: marks a registry, written from the mod's calls.
package net.fabricmc.fabric.api.event.registry;

public enum RegistryAttribute {
    SYNCED
}
