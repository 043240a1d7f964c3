// Stand-in for the host's GuiGraphicsExtractor: GUI drawing calls that draw nothing but keep the pose and scissor stacks.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final ScissorStack scissorStack = new ScissorStack();
    public final GuiRenderState guiRenderState;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer drawn over everything before it. */
    public void nextStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn(text, x, y);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn(text.getString(), x, y);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawn(text.text(), x, y);
    }

    /** Hands drawn text, at its GUI position, to the host's typed input (its "text" command). */
    private void drawn(String text, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        stubs.launch.Input.drawn(text, at.x, at.y);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public ScreenRectangle peekScissorStack() {
        return scissorStack.peek();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle top = scissorStack.peek();
        return top == null || top.containsPoint(x, y);
    }

    public void submitGuiElementRenderState(GuiElementRenderState element) {
        guiRenderState.addGuiElement(element);
    }

    /** Nested scissor areas; each one pushed is cut to the one under it. */
    public static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public void push(ScreenRectangle area) {
            ScreenRectangle top = stack.peek();
            if (top != null) {
                ScreenRectangle cut = top.intersection(area);
                // A pushed area that misses the one under it becomes empty at its own corner,
                // where the host pushes an empty rectangle at the origin.
                area = cut != null ? cut : new ScreenRectangle(area.left(), area.top(), 0, 0);
            }
            stack.push(area);
        }

        public ScreenRectangle pop() {
            return stack.pop();
        }

        public ScreenRectangle peek() {
            return stack.peek();
        }
    }
}
