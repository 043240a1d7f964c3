// Stand-in for the host's EnderDragon: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
