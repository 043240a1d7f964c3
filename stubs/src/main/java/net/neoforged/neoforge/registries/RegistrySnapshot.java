// Stand-in for the host's RegistrySnapshot: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.registries;

public class RegistrySnapshot {
}
