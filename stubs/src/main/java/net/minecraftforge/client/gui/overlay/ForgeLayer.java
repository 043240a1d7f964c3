// Stand-in for Forge's ForgeLayer: one drawn layer of the GUI, written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface ForgeLayer {
    void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
