// Stand-in for the host's PlayerScoreEntry: a plain placeholder written from the mod's calls.
package net.minecraft.world.scores;

public class PlayerScoreEntry {
}
