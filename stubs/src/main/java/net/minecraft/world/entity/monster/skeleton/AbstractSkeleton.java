// Stand-in for the host's AbstractSkeleton: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster.skeleton;

public class AbstractSkeleton {
}
