package com.sytelix.justreplay.gui.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A labeled switch: the whole row is clickable, knob slides with animation. */
public class GlassSwitch extends AbstractButton implements Tipped {

    private final BooleanSupplier state;
    private final Runnable toggle;
    private Icon icon;
    private Component tip;
    private final Anim.Value knob;
    private final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
    private String cachedLabel;
    /**
     * -1 makes the first render compute the ellipsized label.
     */
    private int cachedWidth = -1;

    public GlassSwitch(Component label, BooleanSupplier state, Runnable toggle) {
        super(0, 0, 0, Theme.ROW, label);
        this.state = state;
        this.toggle = toggle;
        this.knob = new Anim.Value(state.getAsBoolean() ? 1f : 0f, Theme.NORMAL);
    }

    /** Optional leading icon, drawn before the label. */
    public GlassSwitch icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    /** Optional hover tooltip; when the label is cut, it follows the full label. */
    public GlassSwitch tip(Component tip) {
        this.tip = tip;
        return this;
    }

    @Override
    public Component tooltip() {
        // The label is ellipsized at render time; when it was cut, the tooltip carries the
        // full label.
        boolean cut = cachedLabel != null && !cachedLabel.equals(getMessage().getString());
        if (!cut) return tip;
        return tip == null ? getMessage()
                : getMessage().copy().append(": ").append(tip);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        toggle.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        boolean on = state.getAsBoolean();
        // The state is read every frame, so changes made outside the switch also animate the knob.
        float k = knob.to(on ? 1f : 0f);
        // Lit while hovered, or while focused through keyboard input. Focus from a mouse click
        // does not light it. Inactive switches never light up.
        float h = hover.to(active && (isHovered() || isFocused()
                && Minecraft.getInstance().getLastInputType().isKeyboard()) ? 1f : 0f);
        // Disabled switches are drawn dimmed.
        float alpha = active ? 1f : 0.45f;

        int x = getX(), y = getY();
        Paint.rect(g, x, y, width, height, 5f, Theme.fade(0x1AFFFFFF, h * alpha));

        int left = x + 5;
        int textY = Paint.textY(y, height);
        if (icon != null) {
            float is = Theme.ICON;
            Paint.iconOnText(g, icon, left, textY, is, Theme.text(Theme.TEXT_DIM, alpha));
            left += is + 4;
        }

        float tw = 18f, th = 10f;
        // Puts the 10 px track at the right edge, 4 px in, centered on textY + 3.5.
        float tx = x + width - tw - 4, ty = textY + 3.5f - th / 2f;
        // Ellipsize the label against the track; recompute only when the width actually changes.
        int avail = (int) (tx - 4 - left);
        if (avail != cachedWidth) {
            cachedWidth = avail;
            cachedLabel = Paint.ellipsize(font, getMessage().getString(), Math.max(0, avail));
        }
        g.text(font, cachedLabel, left, textY, Theme.text(Theme.mix(Theme.TEXT_DIM, Theme.TEXT, Math.max(h, k)), alpha), false);
        // Track is a two-stop capsule: neutral when off, accent when on.
        int trackTop = Theme.mix(0x33FFFFFF, 0xFF6CC0FF, k);
        int trackBottom = Theme.mix(0x1FFFFFFF, 0xFF3B8FE5, k);
        Paint.rect(g, tx, ty, tw, th, th / 2f, Theme.fade(trackTop, alpha), Theme.fade(trackBottom, alpha));
        Paint.outline(g, tx, ty, tw, th, th / 2f, Theme.fade(Theme.mix(0x4DFFFFFF, 0x80FFFFFF, h), alpha));

        // The knob is 7 px across and travels 8 px, from tx + 1.5 to tx + 9.5.
        float kd = th - 3f, kx = tx + 1.5f + (tw - 3f - kd) * Anim.easeInOutCubic(k);
        Paint.shadow(g, kx, ty + 1.5f, kd, kd, kd / 2f, 1.5f, Theme.fade(0x66000000, alpha));
        Paint.rect(g, kx, ty + 1.5f, kd, kd, kd / 2f, Theme.fade(0xFFFFFFFF, alpha), Theme.fade(0xFFE3E8EF, alpha));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
