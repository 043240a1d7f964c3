// Stand-in for the host's PlayerScoreEntry: one holder's score in an objective, written from the mod's calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** numberFormatOverride is not modelled by the stand-in and stays null. */
public record PlayerScoreEntry(String owner, int value, Component display, Object numberFormatOverride) {
}
