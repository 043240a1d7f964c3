// Stand-in for the host's StructureSet: structures generated together, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
