// Stand-in for the host's DisplaySlot: where an objective is shown, written from the mod's calls.
package net.minecraft.world.scores;

/**
 * Fewer slots than the game, which adds a sidebar per team colour.
 */
public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
