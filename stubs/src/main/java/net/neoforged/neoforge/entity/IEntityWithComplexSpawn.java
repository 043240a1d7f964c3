// Stand-in for NeoForge's IEntityWithComplexSpawn: an entity that sends extra data when it spawns, written from the mod's calls.
package net.neoforged.neoforge.entity;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * No readSpawnData here, unlike NeoForge's interface.
 */
public interface IEntityWithComplexSpawn {
    void writeSpawnData(RegistryFriendlyByteBuf buffer);
}
