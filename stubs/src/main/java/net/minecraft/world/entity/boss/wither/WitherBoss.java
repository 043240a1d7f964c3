// Stand-in for the host's WitherBoss: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
