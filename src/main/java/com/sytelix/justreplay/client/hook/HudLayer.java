/*
 * Functional callback for one HUD layer, registered with an Identifier through
 * ClientHooks.registerGuiLayers.
 */
package com.sytelix.justreplay.client.hook;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Callback de couche HUD. */
@FunctionalInterface
public interface HudLayer {
    /**
     * Receives the graphics target and the frame's delta tracker each time the layer is drawn.
     */
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
