// Stand-in for the host's AbstractContainerScreen: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
