/*
 * Maps the normalized 0–1 value kept by AbstractSliderButton onto min..max, snapped to step, and
 * reports it through onChange on every change and through onCommit once per finished interaction.
 * The dragging flag joins the two: onClick raises it so changes during a drag only stream
 * onChange, and onRelease lowers it and commits. Rendering eases the knob and hover glow toward
 * their targets each frame.
 */
package com.sytelix.justreplay.gui.ui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A value slider: label above a translucent rounded track with an accent fill and a knob that
 *  follows the cursor. Values snap to {@code step}; format controls the label. */
public class GlassSlider extends AbstractSliderButton {

    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<Component> format;
    private final DoubleConsumer onChange;
    private final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
    private final Anim.Value shown;
    private Runnable onCommit;
    private boolean dragging;

    public GlassSlider(int width, double min, double max, double step, double initial,
                       DoubleFunction<Component> format, DoubleConsumer onChange) {
        // The initial value is normalized, e.g. min 0, max 10, initial 5 gives 0.5.
        super(0, 0, width, 22, Component.empty(), (initial - min) / (max - min));
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
        this.onChange = onChange;
        // Starts the knob animation at the current value, so the first frame does not slide in
        // from zero.
        this.shown = new Anim.Value((float) value, 22f);
        updateMessage();
    }

    public double actual() {
        double v = min + value * (max - min);
        // Example: min 0, max 10, step 0.5, value 0.37 gives 3.7, which rounds to 7 steps, so 3.5;
        // with step 4 at value 1, rounding gives 12, which the clamp brings back to 10.
        return Math.max(min, Math.min(max, Math.round(v / step) * step));
    }

    @Override
    protected void updateMessage() {
        setMessage(format.apply(actual()));
    }

    /** Called once when an interaction ends (mouse release, or a value change outside a drag),
     *  so listeners can react after live updates stream through {@code onChange}. */
    public GlassSlider onCommit(Runnable onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    @Override
    protected void applyValue() {
        onChange.accept(actual());
        // Outside a drag, such as a keyboard change, each change commits at once.
        if (!dragging && onCommit != null) onCommit.run();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Set before super so the value change from the click itself does not commit early.
        dragging = true;
        super.onClick(event, doubleClick);
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        super.onRelease(event);
        if (dragging) {
            dragging = false;
            if (onCommit != null) onCommit.run();
        }
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        float h = hover.to((!isHovered() && !isFocused()) ? 0f : 1f);
        // Follows the snapped value, so the knob steps but slides between steps.
        float t = shown.to((float) ((actual() - min) / (max - min)));
        int x = getX(), y = getY();

        g.text(font, getMessage(), x + 2, y + 1, Theme.TEXT, false);
        float tx = x + 4, tw = width - 8, ty = y + height - 7, th = 4f;
        Paint.rect(g, tx, ty, tw, th, 2f, Theme.TRACK);
        // The fill is never narrower than its height, so the rounded cap stays visible at zero.
        Paint.rect(g, tx, ty, Math.max(th, tw * t), th, 2f,
                0xFF7CC4FF, 0xFF2F86E0);

        float kr = 4f + h;
        float kx = tx + tw * t;
        Paint.shadow(g, kx - kr, ty + th / 2 - kr, 2 * kr, 2 * kr, kr, 2f, 0x66000000);
        Paint.circle(g, kx, ty + th / 2, kr, 0xFFFFFFFF);
        Paint.circle(g, kx, ty + th / 2, kr - 2.5f, Theme.ACCENT);
    }
}
