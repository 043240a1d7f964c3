// Stand-in for the host's AbstractSliderButton: a slider whose value (0 to 1) follows clicks, drags and arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double next) {
        double old = value;
        value = Math.max(0, Math.min(1, next));
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != GLFW.GLFW_KEY_LEFT && event.key() != GLFW.GLFW_KEY_RIGHT) return false;
        float step = event.key() == GLFW.GLFW_KEY_LEFT ? -1f : 1f;
        setValue(value + step / (width - 8));
        return true;
    }

    /**
     * Draws nothing, where the host's slider draws its track, handle and message.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(getMessage());
    }
}
