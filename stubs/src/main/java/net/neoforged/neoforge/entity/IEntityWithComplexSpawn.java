// Stand-in for the host's IEntityWithComplexSpawn: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.entity;

public class IEntityWithComplexSpawn {
}
