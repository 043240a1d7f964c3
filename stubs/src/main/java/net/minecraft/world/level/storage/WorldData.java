// Stand-in for the host's WorldData: a saved world's settings, written from the mod's calls.
package net.minecraft.world.level.storage;

/**
 * A class here, an interface in the game.
 */
public class WorldData {
    private final String levelName;

    public WorldData(String levelName) {
        this.levelName = levelName;
    }

    public String getLevelName() {
        return levelName;
    }
}
