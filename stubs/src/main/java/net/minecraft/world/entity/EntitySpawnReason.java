// Stand-in for the host's EntitySpawnReason: why an entity is made, written from the mod's calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, SPAWN_ITEM_USE, LOAD
}
