// Stand-in for the host's ScreenRectangle: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
