// Stand-in for the host's AbstractButton: a widget pressed by a click or by Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    protected abstract void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible) return false;
        int key = event.key();
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_KP_ENTER) return false;
        // No click sound plays here, while the host's button plays one before it is pressed.
        onPress(event);
        return true;
    }
}
