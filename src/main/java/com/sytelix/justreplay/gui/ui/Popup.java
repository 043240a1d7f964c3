/*
 * Serves as the base for overlays: subclasses set the bounds, which contains() hit-tests. appear()
 * eases from 0 to 1 over 140 ms after construction. By default the wheel is consumed and keys are
 * not.
 */
package com.sytelix.justreplay.gui.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A transient overlay with its own bounds, a fade-in, and input handlers.
 */
public abstract class Popup {

    protected int x, y, w, h;
    /**
     * Start time captured at construction.
     */
    protected final long openedAt = Anim.now();

    public boolean contains(final double mx, final double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    protected float appear() {
        return Anim.easeOutCubic(Anim.progress(openedAt, 140L));
    }

    public abstract void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY);

    public abstract boolean clicked(double mx, double my, int button);

    public boolean scrolled(final double mx, final double my, final double delta) {
        // Returning true keeps wheel events from reaching content behind the popup.
        return true; // consume the wheel by default
    }

    public boolean keyPressed(final int keyCode) {
        return false;
    }
}
