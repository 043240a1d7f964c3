/*
 * A select control built on GlassButton: pressing it opens a ListPopup over the screen with one
 * caption per value and the current value's index marked, and choosing row i closes the popup,
 * stores values.get(i) through setValue, then passes it to onChange. setValue caches the value's
 * text and pixel width, so drawContent only measures again when it has to ellipsize. drawContent
 * places the chevron at the right edge, an optional icon and the caption at the left, and the
 * value in the space between them.
 */
package com.sytelix.justreplay.gui.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * A select: the configured label on the left, the current value quiet and right-aligned, and a
 * chevron. Opening it drops a list popup. Values are generic; {@code labeler} turns each into
 * its caption.
 */
public class Dropdown<T> extends GlassButton {
    private final GlassScreen screen;
    private final List<T> values;
    private final Function<T, Component> labeler;
    private final Consumer<T> onChange;

    private T value;
    private String valueLabel = "";
    private int valueWidth;

    public Dropdown(GlassScreen screen, Component caption, List<T> values, T initial,
                    Function<T, Component> labeler, Consumer<T> onChange) {
        // The press handler does nothing, because onPress is overridden to open the popup after
        // super.onPress records the press time for the press feedback.
        super(caption, b -> {});
        this.screen = screen;
        this.values = values;
        this.labeler = labeler;
        this.onChange = onChange;
        setValue(initial);
    }

    public T value() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        // A null value is shown as "-".
        this.valueLabel = value == null ? "-" : labeler.apply(value).getString();
        this.valueWidth = Minecraft.getInstance().font.width(valueLabel);
    }

    @Override
    public void onPress(InputWithModifiers in) {
        super.onPress(in);
        Font font = Minecraft.getInstance().font;
        List<String> labels = new ArrayList<>(values.size());
        for (T v : values) labels.add(labeler.apply(v).getString());
        screen.openPopup(new ListPopup(getX(), getY(), width, height, screen.width, screen.height,
                font, labels, values.indexOf(value),
                i -> {
                    // The popup is closed before the new value is applied and reported.
                    screen.closePopup();
                    T picked = values.get(i);
                    setValue(picked);
                    onChange.accept(picked);
                }));
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, float hover, float on, float alpha) {
        int ty = Paint.textY(y, h);
        float side = Math.min(8, h - 4);
        // The chevron is at most 8 px. With the default height of 14, side is 8 and chevronX is x
        // + w - 13.
        int chevronX = x + w - 5 - (int) side;
        Paint.iconOnText(g, Icon.CHEVRON_DOWN, chevronX, ty, side, Theme.text(Theme.TEXT_DIM, alpha));
        int left = x + 5;
        Icon ico = currentIcon();
        if (ico != null) {
            float s = Math.min(Theme.ICON, h - 4);
            Paint.iconOnText(g, ico, left, ty, s, Theme.text(Theme.TEXT_DIM, alpha));
            left += (int) s + 4;
        }
        // label sized to its text, value right-aligned against the chevron
        String caption = label(font, Math.max(0, (chevronX - left) / 2));
        if (!caption.isEmpty()) {
            g.text(font, caption, left, ty, Theme.text(Theme.TEXT_DIM, alpha), false);
            left += font.width(caption) + 4;
        }
        int space = chevronX - 3 - left;
        String shown = valueWidth <= space ? valueLabel : Paint.ellipsize(font, valueLabel, space);
        // This is an identity check: shown is the cached string only when it fit, so only
        // ellipsized text is measured again.
        int vw = shown == valueLabel ? valueWidth : font.width(shown);
        // With no caption the value starts at the left. Otherwise its right edge stops 3 px before
        // the chevron.
        int vx = caption.isEmpty() ? left : chevronX - 3 - vw;
        g.text(font, shown, vx, ty, textColor(hover, on, alpha), false);
    }
}
