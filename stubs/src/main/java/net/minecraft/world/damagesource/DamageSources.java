// Stand-in for the host's DamageSources: the level's damage kinds, written from the mod's calls.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource generic = new DamageSource();

    public DamageSource generic() {
        return generic;
    }
}
