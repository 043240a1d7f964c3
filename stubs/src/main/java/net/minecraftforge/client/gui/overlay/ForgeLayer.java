// Stand-in for the host's ForgeLayer: a plain placeholder written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeLayer {
}
