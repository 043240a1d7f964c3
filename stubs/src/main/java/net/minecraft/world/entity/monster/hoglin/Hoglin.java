// Stand-in for the host's Hoglin: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
