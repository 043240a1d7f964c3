/*
 * Exposes the private mode field of class_291 for reading through a generated accessor.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.class_291;
import net.minecraft.class_293;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_291.class)
public interface VertexBufferAccessor {
    @Accessor("mode")
    class_293.class_5596 justreplay$mode();
}
