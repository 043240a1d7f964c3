/*
 * Mixin interface with setters for four private LivingEntity fields: swim amount and its previous
 * value, remaining item-use ticks and fall-fly ticks. It also has an invoker for the private
 * setLivingEntityFlag method.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("swimAmount") void justreplay$setSwimAmount(float v);
    @Accessor("swimAmountO") void justreplay$setSwimAmountO(float v);
    @Accessor("useItemRemaining") void justreplay$setUseItemRemaining(int v);
    @Accessor("fallFlyTicks") void justreplay$setFallFlyTicks(int v);
    /**
     * The invoker calls the real method, so the flag is set or cleared through the entity's own
     * logic rather than by writing the field.
     */
    @Invoker("setLivingEntityFlag") void justreplay$setLivingEntityFlag(int flag, boolean set);
}
