// Stand-in for the host's AbstractWidget: a rectangle with a message that takes clicks and drags.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private int x;
    private int y;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = g.containsPointInScissor(mouseX, mouseY) && mouseX >= x && mouseY >= y
                && mouseX < x + width && mouseY < y + height;
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        // Only the message is narrated; the host also adds usage hints for a focused or hovered
        // widget.
        output.add(message);
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
    }

    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || !isValidClickButton(event.button()) || !isMouseOver(event.x(), event.y())) return false;
        // No click sound plays here; the host's widget plays one before calling onClick.
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!isValidClickButton(event.button())) return false;
        onRelease(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!isValidClickButton(event.button())) return false;
        onDrag(event, dx, dy);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isActive() {
        return active && visible;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRectangle(int width, int height, int x, int y) {
        setSize(width, height);
        setPosition(x, y);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
