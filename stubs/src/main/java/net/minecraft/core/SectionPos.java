// Stand-in for the host's SectionPos: section coordinate helpers, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public class SectionPos {
    public static int blockToSectionCoord(double block) {
        return Mth.floor(block) >> 4;
    }
}
