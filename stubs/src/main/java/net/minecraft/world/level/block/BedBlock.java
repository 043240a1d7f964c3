// Stand-in for the host's BedBlock: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.block;

public class BedBlock {
}
