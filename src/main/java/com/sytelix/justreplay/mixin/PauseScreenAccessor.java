package com.sytelix.justreplay.mixin;

import net.minecraft.class_433;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Whether the pause screen shows its menu.
 */
@Mixin(class_433.class)
public interface PauseScreenAccessor {

    /**
     * The string must match the target field name exactly, or the accessor cannot be applied.
     */
    @Accessor("showPauseMenu")
    boolean justreplay$showsPauseMenu();
}
