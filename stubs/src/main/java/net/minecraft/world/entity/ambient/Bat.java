// Stand-in for the host's Bat: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.ambient;

public class Bat {
}
