// Stand-in for the host's GuiEventListener: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
