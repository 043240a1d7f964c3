// Stand-in for the host's RemappableRegistry: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.impl.registry.sync;

public class RemappableRegistry {
}
