// Stand-in for the host's VoxelShape: a plain placeholder written from the mod's calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
