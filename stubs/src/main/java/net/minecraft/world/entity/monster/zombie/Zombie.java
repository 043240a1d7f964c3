// Stand-in for the host's Zombie: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie {
}
