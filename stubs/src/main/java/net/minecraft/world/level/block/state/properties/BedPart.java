// Stand-in for the host's BedPart: the head or foot half of a bed, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
