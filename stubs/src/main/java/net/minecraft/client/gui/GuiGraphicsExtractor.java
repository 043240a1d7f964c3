// Stand-in for the host's GuiGraphicsExtractor: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
