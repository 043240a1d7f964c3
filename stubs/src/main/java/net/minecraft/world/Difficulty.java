// Stand-in for the host's Difficulty: the game's difficulty, written from the mod's calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
