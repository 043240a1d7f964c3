/*
 * Accessor interface that writes IronGolem's private attackAnimationTick field through a generated
 * setter, so callers can set the counter directly.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.animal.golem.IronGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(IronGolem.class)
public interface IronGolemAccessor {
    @Accessor("attackAnimationTick") void justreplay$setAttackAnimation(int tick);
}
