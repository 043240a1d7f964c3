/*
 * Accessor interface with setters for WalkAnimationState's private speedOld, speed and position
 * fields. Callers can overwrite the walk animation's state directly.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WalkAnimationState.class)
public interface WalkAnimationStateAccessor {
    @Accessor("speedOld") void justreplay$setSpeedOld(float v);
    @Accessor("speed") void justreplay$setSpeed(float v);
    @Accessor("position") void justreplay$setPosition(float v);
}
