// Stand-in for the host's AbstractPiglin: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
