/*
 * Exposes the entity that an entity-bound sound instance follows.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityBoundSoundInstance.class)
public interface EntityBoundSoundAccessor {
    /**
     * Reads the sound instance's entity field.
     */
    @Accessor("entity") Entity justreplay$getEntity();
}
