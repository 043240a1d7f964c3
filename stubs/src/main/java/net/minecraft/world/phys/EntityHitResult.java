// Stand-in for the host's EntityHitResult: a plain placeholder written from the mod's calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}
