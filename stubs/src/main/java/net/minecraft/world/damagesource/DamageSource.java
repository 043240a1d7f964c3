// Stand-in for the host's DamageSource: what hurt an entity, written from the mod's calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
