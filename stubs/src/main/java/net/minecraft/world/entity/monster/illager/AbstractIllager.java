// Stand-in for the host's AbstractIllager: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster.illager;

public class AbstractIllager {
}
