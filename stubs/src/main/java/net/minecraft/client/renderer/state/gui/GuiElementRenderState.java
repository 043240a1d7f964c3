// Stand-in for the host's GuiElementRenderState: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.state.gui;

public interface GuiElementRenderState {
}
