// Stand-in for the host's RegistryAttributeHolder: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.event.registry;

public class RegistryAttributeHolder {
}
