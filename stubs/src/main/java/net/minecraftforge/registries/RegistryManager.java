// Stand-in for the host's RegistryManager: a plain placeholder written from the mod's calls.
package net.minecraftforge.registries;

public class RegistryManager {
}
