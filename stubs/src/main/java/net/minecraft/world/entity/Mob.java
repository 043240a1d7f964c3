// Stand-in for the host's Mob: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity;

public class Mob {
}
