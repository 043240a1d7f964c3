/*
 * Accessor interface reading the tab overlay's private header and footer text components as
 * currently stored.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerTabOverlay.class)
public interface PlayerTabOverlayAccessor {
    @Accessor("header") Component justreplay$getHeader();
    @Accessor("footer") Component justreplay$getFooter();
}
