package com.sytelix.justreplay.fabric.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and writes the click counter of a key mapping.
 */

@Mixin(KeyMapping.class)
public interface KeyMappingClickAccessor {

    /**
     * Bound to the field by name, so a renamed clickCount fails when the mixin is applied.
     */
    @Accessor("clickCount")
    int justreplay$getClickCount();

    @Accessor("clickCount")
    void justreplay$setClickCount(int count);

}
