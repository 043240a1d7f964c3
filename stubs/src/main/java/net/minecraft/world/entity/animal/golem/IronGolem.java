// Stand-in for the host's IronGolem: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.animal.golem;

public class IronGolem {
}
