// Stand-in for the host's IEntityAdditionalSpawnData: a plain placeholder written from the mod's calls.
package net.minecraftforge.entity;

public class IEntityAdditionalSpawnData {
}
