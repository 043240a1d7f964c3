// Stand-in for the host's Scoreboard: a plain placeholder written from the mod's calls.
package net.minecraft.world.scores;

public class Scoreboard {
}
