/*
 * Lets the attack animation countdown of a hoglin be written by casting the hoglin to this
 * interface.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.monster.hoglin.Hoglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Sets the hoglin's {@code attackAnimationRemainingTicks}.
 */
@Mixin(Hoglin.class)
public interface HoglinAccessor {

    @Accessor("attackAnimationRemainingTicks")
    void justreplay$setAttackAnimation(int ticks);
}
