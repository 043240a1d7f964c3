package com.sytelix.justreplay.gui.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * A control in the tinted-glass vocabulary: translucent gradient body, hairline rim, hover/on
 * springs, press feedback, icon + label rendered with care for overflow.
 *
 * <p>Styles: {@link Style#NORMAL}, {@link Style#PRIMARY} (accent fill), {@link Style#GHOST}
 * (quiet edit pill), {@link Style#DANGER} (destructive), {@link Style#ROW} (flat list row). Set a
 * {@code selected} supplier to make it a toggle that glows while on. The tooltip is explicit, or
 * the full label when an icon button had to drop its caption to fit.</p>
 */
public class GlassButton extends Button implements Tipped {
    public enum Style { NORMAL, PRIMARY, GHOST, DANGER, ROW }

    protected Icon icon;                                 // optional glyph before the label
    protected Supplier<Icon> dynamicIcon;                // resolved at draw time when set
    protected Style style = Style.NORMAL;
    protected BooleanSupplier selected;                  // non-null: toggle state
    protected Component tip;                             // explicit tooltip (else full label)
    protected int iconColor;                             // tint for the glyph; 0 inherits text color

    private final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
    private final Anim.Value on = new Anim.Value(0f, Theme.NORMAL);
    /**
     * Starts at 0, which is long past, so progress is 1 and no press dip shows until the first
     * click.
     */
    private long pressedAt;

    private Component cachedMessage;
    private int cachedWidth = -1;
    private String cachedLabel = "";
    private boolean labelHidden;

    public GlassButton(int x, int y, int width, int height, Component label, Button.OnPress onPress) {
        super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
    }

    /** Height defaults to 14; layout code rebinds bounds while laying out. */
    public GlassButton(Component label, Button.OnPress onPress) {
        // Width is 0 until layout sets the bounds.
        this(0, 0, 0, Theme.ROW, label, onPress);
    }

    // -------- builder sugar --------

    public GlassButton icon(Icon i) {
        this.icon = i;
        return this;
    }

    /** A glyph resolved per frame, so a toggle can swap icon with its state. Overrides {@link #icon}. */
    public GlassButton icon(Supplier<Icon> i) {
        this.dynamicIcon = i;
        return this;
    }

    /** Tints the glyph (0 = inherit the text color). */
    public GlassButton iconColor(int argb) {
        this.iconColor = argb;
        return this;
    }

    public GlassButton style(Style s) {
        this.style = s;
        return this;
    }

    public GlassButton selected(BooleanSupplier s) {
        this.selected = s;
        return this;
    }

    public GlassButton tip(Component c) {
        this.tip = c;
        return this;
    }

    public GlassButton enabled(boolean e) {
        this.active = e;
        return this;
    }

    @Override
    public Component tooltip() {
        // An explicit tip wins. Otherwise the full label is used only while it is collapsed, and
        // labelHidden is set in drawContent, so this reflects the last frame drawn.
        return tip != null ? tip : (labelHidden ? getMessage() : null);
    }

    @Override
    public void onPress(InputWithModifiers in) {
        pressedAt = Anim.now();
        super.onPress(in);
    }

    /** True only while driven by the keyboard, so the focus rim never lights during mouse use. */
    protected boolean keyboardFocused() {
        return isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard();
    }

    protected boolean isOn() {
        return selected != null && selected.getAsBoolean();
    }

    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Springs advance only when read, so both must be driven on every frame.
        float h01 = hover.to(active && (isHovered() || keyboardFocused()) ? 1f : 0f);
        float o01 = on.to(isOn() ? 1f : 0f);
        // press runs from 1 to 0 over 180 ms, easing out.
        float press = 1f - Anim.easeOutCubic(Anim.progress(pressedAt, 180L));
        float alpha = active ? 1f : 0.45f;

        // the button lifts half a pixel on hover and dips on press; rows stay flat
        float lift = style == Style.ROW ? 0 : h01 * 0.5f - press * 0.5f;
        // The push and pop must stay paired, or the offset leaks into widgets drawn afterwards.
        g.pose().pushMatrix();
        g.pose().translate(0, -lift);

        drawFrame(g, getX(), getY(), width, height, h01, o01, press, alpha);
        drawContent(g, Minecraft.getInstance().font, getX(), getY(), width, height, h01, o01, alpha);

        g.pose().popMatrix();
    }

    /** Corner radius: a stadium pill, capped so very tall buttons stay rounded rectangles. */
    protected float radius() {
        // Height 14 gives 5; height 8 gives 4, a full pill.
        return Math.min(5f, height / 2f);
    }

    // -------- appearance (extracted so overrides restyle without rewriting behaviour) --------

    protected void drawFrame(GuiGraphicsExtractor g, int x, int y, int w, int h, float h01, float o01, float press, float alpha) {
        float r = radius();
        int fillTop, fillBot, rimTop, rimBot;
        switch (style) {
            case PRIMARY -> {
                fillTop = Theme.mix(0xE05AB4FF, 0xFF86CBFF, h01);
                fillBot = Theme.mix(0xE02F86E0, 0xFF4C9EF0, h01);
                rimTop = 0x8CFFFFFF;
                rimBot = 0x33FFFFFF;
            }
            case GHOST -> {
                fillTop = Theme.fade(0x2EFFFFFF, h01);
                fillBot = Theme.fade(0x1AFFFFFF, h01);
                rimTop = Theme.fade(0x40FFFFFF, h01);
                rimBot = Theme.fade(0x14FFFFFF, h01);
            }
            case DANGER -> {
                fillTop = Theme.mix(0x1FFFFFFF, 0x66FF6B6B, h01);
                fillBot = Theme.mix(0x14FFFFFF, 0x40FF6B6B, h01);
                rimTop = Theme.mix(0x40FFFFFF, 0x99FF8A8A, h01);
                rimBot = Theme.mix(0x29FFFFFF, 0x40FF6B6B, h01);
            }
            case ROW -> {
                fillTop = Theme.fade(0x1FFFFFFF, h01);
                fillBot = Theme.fade(0x14FFFFFF, h01);
                // A zero rim makes the outline call further down skip the rim entirely.
                rimTop = 0;
                rimBot = 0;
            }
            default -> {
                fillTop = Theme.mix(Theme.CONTROL_TOP, Theme.CONTROL_HOVER_TOP, h01);
                fillBot = Theme.mix(Theme.CONTROL_BOTTOM, Theme.CONTROL_HOVER_BOTTOM, h01);
                rimTop = Theme.mix(0x40FFFFFF, 0x73FFFFFF, h01);
                rimBot = Theme.mix(0x29FFFFFF, 0x38FFFFFF, h01);
            }
        }
        // the selected state tints the fill toward the accent, and the rim unless it is a row
        if (o01 > 0 && style != Style.PRIMARY) {
            fillTop = Theme.mix(fillTop, 0x735AB4FF, o01);
            fillBot = Theme.mix(fillBot, 0x4D2F86E0, o01);
            if (style != Style.ROW) {
                rimTop = Theme.mix(rimTop, 0xCC8FD0FF, o01);
                rimBot = Theme.mix(rimBot, 0x665AB4FF, o01);
            }
        }
        // The press flash brightens only the top of the gradient, at up to half weight.
        if (press > 0) fillTop = Theme.mix(fillTop, 0x59FFFFFF, press * 0.5f);

        Paint.rect(g, x, y, w, h, r, Theme.fade(fillTop, alpha), Theme.fade(fillBot, alpha));
        if (rimTop != 0) Paint.outline(g, x, y, w, h, r, Theme.fade(rimTop, alpha), Theme.fade(rimBot, alpha));

        // rows signal selection with a left accent bar instead of a rim
        if (style == Style.ROW && o01 > 0) {
            Paint.rect(g, x + 1, y + 3, 2f, h - 6, 1f, Theme.fade(Theme.ACCENT, o01 * alpha));
        }

        // keyboard focus: a calm accent rim
        if (keyboardFocused()) {
            Paint.outline(g, x - 1, y - 1, w + 2, h + 2, r + 1, Theme.fade(Theme.ACCENT, alpha));
        }
    }

    protected int textColor(float h01, float o01, float alpha) {
        int base;
        if (!active) base = Theme.TEXT_MUTED;
        else if (style == Style.PRIMARY) base = Theme.TEXT_ON_ACCENT;
        else if (style == Style.DANGER) base = Theme.mix(Theme.TEXT, 0xFFFFB0B0, h01);
        else if (style == Style.ROW && o01 <= 0) base = Theme.mix(Theme.TEXT_DIM, Theme.TEXT, h01);
        else base = Theme.TEXT;
        // Disabled text fades to 0.85 rather than the body's 0.45, so it stays readable.
        return Theme.text(base, alpha < 1f ? 0.85f : 1f);
    }

    protected Icon currentIcon() {
        return dynamicIcon != null ? dynamicIcon.get() : icon;
    }

    protected void drawContent(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, float h01, float o01, float alpha) {
        int color = textColor(h01, o01, alpha);
        Icon ico = currentIcon();
        float s = Math.min(Theme.ICON, h - 4);
        boolean atStart = style == Style.ROW;
        int pad = atStart ? 5 : 4;
        int gap = 3;
        // Room left for text after padding on both sides and, when an icon is present, the icon
        // plus its gap.
        int avail = w - pad * 2 - (ico != null ? (int) s + gap : 0);
        String label = label(font, Math.max(0, avail));
        // graceful icon-only collapse: the icon stays, the caption moves to the tooltip
        labelHidden = ico != null && style != Style.ROW && !label.isEmpty()
                && font.width(getMessage().getString()) > avail;
        if (labelHidden) label = "";
        int labelWidth = label.isEmpty() ? 0 : font.width(label);
        int ty = Paint.textY(y, h);
        if (labelWidth == 0) {
            if (ico != null) Paint.iconCentered(g, ico, x, y, w, h, s, shownIconColor(color, alpha));
        } else {
            int total = (ico != null ? (int) s + gap : 0) + labelWidth - 1;
            // rows anchor the content to the left inset so labels stack in one column
            int cx = atStart ? x + pad : x + Math.round((w - total) / 2f);
            if (ico != null) {
                Paint.iconOnText(g, ico, cx, ty, s, shownIconColor(color, alpha));
                cx += (int) s + gap;
            }
            g.text(font, label, cx, ty, color, false);
        }
    }

    private int shownIconColor(int textColor, float alpha) {
        return iconColor != 0 && active ? Theme.fade(iconColor, alpha < 1f ? 0.6f : 1f) : textColor;
    }

    /** The label, ellipsized to fit {@code maxWidth}. */
    protected String label(Font font, int maxWidth) {
        Component message = getMessage();
        // The cache is keyed by message identity and width; a new Component instance recomputes
        // even when its text is equal.
        if (message != cachedMessage || maxWidth != cachedWidth) {
            cachedMessage = message;
            cachedWidth = maxWidth;
            cachedLabel = Paint.ellipsize(font, message.getString(), maxWidth);
        }
        return cachedLabel;
    }
}
