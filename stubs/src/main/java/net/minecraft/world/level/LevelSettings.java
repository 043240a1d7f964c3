// Stand-in for the host's LevelSettings: a new world's name, mode and rules, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
        boolean allowCommands, WorldDataConfiguration dataConfiguration) {

    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
