// Stand-in for the host's BlockHitResult: a plain placeholder written from the mod's calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
