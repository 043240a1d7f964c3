// Stand-in for the host's Phantom: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster;

public class Phantom {
}
