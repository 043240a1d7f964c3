// Stand-in for Forge's IEntityAdditionalSpawnData: an entity that sends extra data when it spawns, written from the mod's calls.
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Lacks the game's readSpawnData, so nothing reads the data back here.
 */
public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);
}
