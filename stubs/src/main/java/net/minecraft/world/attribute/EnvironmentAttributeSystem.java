// Stand-in for the host's EnvironmentAttributeSystem: a level's cached sky and weather values; the stand-in caches none, written from the mod's calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
    /** Drops values cached for this tick. */
    public void invalidateTickCache() {
    }
}
