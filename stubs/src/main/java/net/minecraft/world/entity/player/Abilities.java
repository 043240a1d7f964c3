// Stand-in for the host's Abilities: what a player may do, written from the mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
}
