// Stand-in for the host's Overlay: something drawn over everything that holds back input (e.g. resource loading).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
