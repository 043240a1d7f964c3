// Stand-in for the host's SharedConstants: the running game's version, written from the mod's calls.
package net.minecraft;

public class SharedConstants {
    /**
     * A fixed name, unlike Minecraft's detected game version.
     */
    private static final WorldVersion CURRENT = new WorldVersion("stand-in");

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
