// Stand-in for the host's GuiRenderState: collects a frame's GUI elements; headless, so it only counts them.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
    private int elements;

    public void addGuiElement(GuiElementRenderState element) {
        elements++;
    }

    /** Elements added since the last reset. */
    public int elementCount() {
        return elements;
    }

    public void reset() {
        elements = 0;
    }
}
