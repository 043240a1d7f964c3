// Stand-in for the host's RegistryAttribute: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.event.registry;

public class RegistryAttribute {
}
