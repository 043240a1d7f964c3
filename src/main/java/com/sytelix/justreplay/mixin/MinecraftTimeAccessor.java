package com.sytelix.justreplay.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The partial tick Minecraft keeps while the game is paused.
 */
@Mixin(Minecraft.class)
public interface MinecraftTimeAccessor {

    /**
     * The string must match the target field name exactly, or the accessor cannot be applied.
     */
    @Accessor("pausePartialTick")
    float justreplay$pausePartialTick();
}
