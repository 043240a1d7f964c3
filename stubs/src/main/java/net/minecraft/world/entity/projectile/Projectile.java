// Stand-in for the host's Projectile: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
