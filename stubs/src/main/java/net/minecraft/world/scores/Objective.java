// Stand-in for the host's Objective: a plain placeholder written from the mod's calls.
package net.minecraft.world.scores;

public class Objective {
}
