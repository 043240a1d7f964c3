// Stand-in for the host's Zoglin: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster;

public class Zoglin {
}
