/*
 * Read by ClientClockManagerMixin, which casts the manager's stored clock instances to this
 * interface to get their partial tick.
 */
package com.sytelix.justreplay.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a ClockInstance's own partial tick. */
@Mixin(targets = "net.minecraft.client.ClientClockManager$ClockInstance")
public interface ClockInstanceAccessor {

    @Accessor("partialTick")
    float justreplay$getPartialTick();
}
