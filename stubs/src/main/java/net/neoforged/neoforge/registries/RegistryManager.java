// Stand-in for the host's RegistryManager: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.registries;

public class RegistryManager {
}
