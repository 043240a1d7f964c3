/*
 * Accessor that writes Zoglin's private attackAnimationRemainingTicks field, so callers can set
 * how many ticks remain.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.monster.Zoglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Zoglin.class)
public interface ZoglinAccessor {
    @Accessor("attackAnimationRemainingTicks") void justreplay$setAttackAnimation(int ticks);
}
