/*
 * Lets other code call these non-public Entity methods by casting an entity to this interface.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls Entity's non-public {@code setSharedFlag} and {@code setLevel}.
 */
@Mixin(Entity.class)
public interface EntityInvoker {

    @Invoker("setSharedFlag")
    void justreplay$setSharedFlag(int flag, boolean set);

    @Invoker("setLevel")
    void justreplay$setLevel(Level level);
}
