// Stand-in for the host's DisplaySlot: a plain placeholder written from the mod's calls.
package net.minecraft.world.scores;

public class DisplaySlot {
}
