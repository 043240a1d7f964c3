// Stand-in for the host's Vex: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster;

public class Vex {
}
