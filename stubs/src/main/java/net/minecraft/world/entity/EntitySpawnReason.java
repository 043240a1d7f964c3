// Stand-in for the host's EntitySpawnReason: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity;

public class EntitySpawnReason {
}
