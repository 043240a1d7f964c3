// Stand-in for the host's AbstractButton: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.components;

public class AbstractButton {
}
