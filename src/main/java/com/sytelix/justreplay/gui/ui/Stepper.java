package com.sytelix.justreplay.gui.ui;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A value stepper — label + readout + ± buttons — drawn entirely in code. The caller owns the
 * value and clamp; this only draws it and fires the bump callbacks.
 */
public class Stepper extends AbstractWidget implements Tipped {

    private static final int BUTTON = 13;
    private static final int VALUE = 30;  // the readout slot between the two buttons

    private final DoubleSupplier value;
    private final String suffix;
    private final int decimals;
    private final Runnable minus;
    private final Runnable plus;
    private BooleanSupplier enabled = () -> true;
    private Icon icon;
    private Component tip;
    private final Anim.Value hoverMinus = new Anim.Value(0, Theme.FAST);
    private final Anim.Value hoverPlus = new Anim.Value(0, Theme.FAST);
    /** Last composed readout + its source: {@link #text()} reuses it while the value is
        unchanged. */
    private double shownValue = Double.MIN_VALUE;
    private String shownText = "";
    /** Last measured+ellipsized label, keyed by the slot width it was fitted to. */
    private String cachedLabel;
    private int cachedWidth = -1;

    public Stepper(Component label, DoubleSupplier value, String suffix, int decimals, Runnable minus, Runnable plus) {
        super(0, 0, 0, Theme.ROW, label);
        this.value = value;
        this.suffix = suffix;
        this.decimals = decimals;
        this.minus = minus;
        this.plus = plus;
    }

    public Stepper icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public Stepper tip(Component tip) {
        this.tip = tip;
        return this;
    }

    public Stepper enabled(BooleanSupplier enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public Component tooltip() {
        return tip;
    }

    private int minusX() {
        // Layout from the right edge is a 2 px margin, then +, then the value slot, then −. For
        // example, width 120 puts − at 62, the slot at 75..105 and + at 105.
        return getX() + width - BUTTON * 2 - VALUE - 2;
    }

    private int plusX() {
        return getX() + width - BUTTON - 2;
    }

    /** The readout, recomposed only when the value changed. */
    private String text() {
        double v = value.getAsDouble();
        if (v != shownValue) {
            shownValue = v;
            // NaN shows as an empty readout; with zero decimals the value is rounded to a whole
            // number instead of going through the float formatter.
            shownText = Double.isNaN(v) ? ""
                    : (decimals == 0 ? Long.toString(Math.round(v))
                    : String.format(Locale.ROOT, "%." + decimals + "f", v)) + suffix;
        }
        return shownText;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // enabled is polled every frame, so a supplier can grey the control at any time.
        boolean on = active && enabled.getAsBoolean();
        float alpha = on ? 1.0f : 0.45f;
        int x = getX(), y = getY();
        int mx = minusX(), px = plusX();
        boolean overMinus = on && isHovered() && mouseX >= mx && mouseX < mx + BUTTON;
        boolean overPlus = on && isHovered() && mouseX >= px && mouseX < px + BUTTON;
        float hm = hoverMinus.to(overMinus ? 1 : 0);
        float hp = hoverPlus.to(overPlus ? 1 : 0);

        // Label (left).
        int left = x + 5;
        int textY = Paint.textY(y, height);
        if (icon != null) {
            Paint.iconOnText(g, icon, left, textY, Theme.ICON, Theme.text(Theme.TEXT_DIM, alpha));
            left += Theme.ICON + 4;
        }
        // The label is ellipsized to the space left of the value slot so it never runs into
        // the readout.
        int avail = mx - 3 - left;
        // The label is re-measured only when the space left for it changes.
        if (avail != cachedWidth) {
            cachedWidth = avail;
            // Narrow widgets can leave avail negative, so it is clamped before ellipsizing.
            cachedLabel = Paint.ellipsize(font, getMessage().getString(), Math.max(0, avail));
        }
        g.text(font, cachedLabel, left, textY, Theme.text(Theme.TEXT_DIM, alpha), false);

        // Value slot + the two pill buttons, as one connected segmented unit.
        float r = Theme.RADIUS_M;
        // One frame spans from the start of − to the end of +, which is 2 * BUTTON + VALUE wide.
        Paint.rect(g, mx, y, px + BUTTON - mx, height, r, Theme.fade(Theme.FIELD, alpha));
        Paint.outline(g, mx, y, px + BUTTON - mx, height, r, Theme.fade(0x33FFFFFF, alpha));
        Paint.rect(g, mx + 1, y + 1, BUTTON - 2, height - 2, r - 1, Theme.fade(0x40FFFFFF, hm * alpha));
        Paint.rect(g, px + 1, y + 1, BUTTON - 2, height - 2, r - 1, Theme.fade(0x40FFFFFF, hp * alpha));

        Paint.iconOnText(g, Icon.MINUS, mx + 3.0F, textY, Theme.ICON - 2, Theme.text(Theme.TEXT, alpha));
        Paint.iconOnText(g, Icon.PLUS, px + 3.0F, textY, Theme.ICON - 2, Theme.text(Theme.TEXT, alpha));
        // The readout is centered in the slot between the end of '-' and the start of '+'.
        String t = text();
        if (!t.isEmpty()) {
            g.text(font, t, mx + BUTTON + Math.round((VALUE - font.width(t) + 1) / 2f), textY,
                    Theme.text(Theme.TEXT, alpha), false);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Only the enabled supplier is checked here. Clicks between or outside the buttons do
        // nothing.
        if (!enabled.getAsBoolean()) {
            return;
        }
        double mx = event.x();
        if (mx >= minusX() && mx < minusX() + BUTTON) {
            minus.run();
        } else if (mx >= plusX() && mx < plusX() + BUTTON) {
            plus.run();
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The mouse counts as over the widget only above the − or + button, never above the label
        // or readout.
        return super.isMouseOver(mouseX, mouseY) && (mouseX >= minusX() && mouseX < minusX() + BUTTON
                || mouseX >= plusX() && mouseX < plusX() + BUTTON);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
