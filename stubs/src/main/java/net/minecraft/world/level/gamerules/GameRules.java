// Stand-in for the host's GameRules: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
