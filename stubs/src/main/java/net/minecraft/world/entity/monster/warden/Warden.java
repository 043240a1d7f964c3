// Stand-in for the host's Warden: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
