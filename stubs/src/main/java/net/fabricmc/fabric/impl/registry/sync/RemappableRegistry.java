// Stand-in for Fabric API's RemappableRegistry: a registry whose raw ids can be remapped, written from the mod's calls.
package net.fabricmc.fabric.impl.registry.sync;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.resources.Identifier;

public interface RemappableRegistry {
    void remap(Object2IntMap<Identifier> remoteIndexedEntries, RemapMode mode) throws RemapException;

    void unmap() throws RemapException;

    enum RemapMode {
        AUTHORITATIVE
    }
}
