// Stand-in for the host's AABB: a plain placeholder written from the mod's calls.
package net.minecraft.world.phys;

public class AABB {
}
