// Stand-in for the host's LivingEntity: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
