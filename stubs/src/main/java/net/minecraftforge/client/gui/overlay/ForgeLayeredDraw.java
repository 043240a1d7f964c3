// Stand-in for the host's ForgeLayeredDraw: a plain placeholder written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeLayeredDraw {
}
