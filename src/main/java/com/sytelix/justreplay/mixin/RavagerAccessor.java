/*
 * Accessor that writes Ravager's private attackTick field, so callers can set the counter
 * directly.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.monster.Ravager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Ravager.class)
public interface RavagerAccessor {
    @Accessor("attackTick") void justreplay$setAttackAnimation(int tick);
}
