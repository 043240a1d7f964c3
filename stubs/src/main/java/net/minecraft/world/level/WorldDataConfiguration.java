// Stand-in for the host's WorldDataConfiguration: the data packs and features a world uses, written from the mod's calls.
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
