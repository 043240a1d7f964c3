/*
 * Accessor returning a Screen's own renderables list rather than a copy, so callers can read or
 * change what the screen holds to draw.
 */
package com.sytelix.justreplay.mixin;

import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Screen.class)
public interface ScreenAccessor {
    @Accessor("renderables") List<Renderable> justreplay$getRenderables();
}
