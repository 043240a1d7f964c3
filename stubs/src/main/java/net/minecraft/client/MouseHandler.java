// Stand-in for the host's MouseHandler: turns GLFW mouse callbacks into screen events or key-mapping presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double guiX() {
        Window window = minecraft.getWindow();
        return xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    private double guiY() {
        Window window = minecraft.getWindow();
        return ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    /** GLFW's mouse-button callback: a press or release goes to the open screen, else to the key mappings. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        if (window != minecraft.getWindow().handle() || minecraft.getOverlay() != null) return;
        boolean press = action == GLFW.GLFW_PRESS;
        activeButton = press ? button.button() : -1;
        Screen screen = minecraft.screen;
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button);
            if (press) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button.button());
        KeyMapping.set(key, press);
        if (press) KeyMapping.click(key);
    }

    /** GLFW's cursor-position callback, in window pixels; a held button drags on the open screen. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        // Without a screen the move only updates the position, unlike Minecraft, which turns a
        // grabbed cursor's motion into the player's view rotation.
        if (screen != null && activeButton != -1) {
            screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), new MouseButtonInfo(activeButton, 0)),
                    guiX() - oldX, guiY() - oldY);
        }
    }

    /** GLFW's scroll callback: scrolls the open screen at the cursor. */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().handle()) return;
        boolean discrete = minecraft.options.discreteMouseScroll().get();
        double sensitivity = minecraft.options.mouseWheelSensitivity().get();
        double x = (discrete ? Math.signum(xOffset) : xOffset) * sensitivity;
        double y = (discrete ? Math.signum(yOffset) : yOffset) * sensitivity;
        // With no screen, a non-spectator's scroll is dropped, unlike Minecraft, which turns it
        // into a hotbar slot change.
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), x, y);
        } else if (minecraft.player != null && minecraft.player.isSpectator()) {
            // A spectator's scroll sets the flying speed, which the stand-in does not keep.
        }
    }
}
