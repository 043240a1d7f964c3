// Stand-in for the host's Difficulty: a plain placeholder written from the mod's calls.
package net.minecraft.world;

public class Difficulty {
}
