package com.sytelix.justreplay.gui.ui;

import com.sytelix.justreplay.platform.ClientPlatform;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** An {@link EditBox} with a translucent rounded frame: neutral by default, brighter on
 *  hover, accent-colored when focused. The text rendering underneath is stock vanilla. */
public class GlassTextField extends EditBox implements Tipped {

    private final Anim.Value focus = new Anim.Value(0f, 22f);
    private final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
    private Icon leading;
    private int leadingWidth;
    private Component tip;
    private boolean digitsOnly;

    public GlassTextField(Font font, int width, Component label) {
        super(font, 0, 0, width, 16, label);
        setTextColor(Theme.TEXT);
        setTextColorUneditable(Theme.TEXT_MUTED);
        ClientPlatform.get().disableTextShadow(this);
    }

    /** Reserves a slot of {@code width} pixels left of the field for an icon; the frame is
     *  extended over it. */
    public GlassTextField leading(Icon icon, int width) {
        this.leading = icon;
        this.leadingWidth = width;
        return this;
    }

    /** Refuses non-digit input, both typed and set through {@link #setValue}. */
    public GlassTextField digitsOnly() {
        this.digitsOnly = true;
        return this;
    }

    private boolean refuses(String text) {
        // An empty string passes, since allMatch is true on no characters. Clearing the field is
        // always allowed.
        return digitsOnly && !text.chars().allMatch(Character::isDigit);
    }

    @Override
    public void setValue(String value) {
        // Refused text leaves the current value unchanged.
        if (!refuses(value)) super.setValue(value);
    }

    @Override
    public void insertText(String text) {
        // One non-digit refuses the whole insert, so pasting "12a" inserts nothing.
        if (!refuses(text)) super.insertText(text);
    }

    /** Optional hover tooltip of the field (ex: what a filter searches). */
    public GlassTextField tip(Component tip) {
        this.tip = tip;
        return this;
    }

    @Override
    public Component tooltip() {
        return tip;
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        // After a width change the cursor returns to the start, so the visible text begins at its
        // first character.
        moveCursorToStart(false);
    }

    @Override
    public boolean isBordered() {
        // Keeps vanilla from drawing its own border; the frame is drawn here instead.
        return false;
    }

    /** Text area, excluding 4px of padding on each side. */
    public int getInnerWidth() {
        // Matches the 4 px padding used while the border is off.
        return width - 8;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        float f = focus.to(isFocused() ? 1f : 0f);
        float h = hover.to(this.isHovered() ? 1f : 0f);
        // The frame grows left by leadingWidth to cover the icon slot.
        int x = getX() - leadingWidth, y = getY(), w = width + leadingWidth;
        // The focus glow is skipped once it has faded below 1%.
        if (f > 0.01f) {
            Paint.shadow(g, x, y, w, height, 5, 2f, Theme.fade(Theme.ACCENT_SOFT, f));
        }
        Paint.rect(g, x, y, w, height, 5f,
                Theme.mix(Theme.FIELD, 0xB3080B10, f),
                Theme.mix(0x400A0D12, 0xA6080B10, f));
        Paint.outline(g, x, y, w, height, 5f,
                Theme.mix(Theme.mix(0x33FFFFFF, 0x59FFFFFF, h), 0xE65AB4FF, f),
                Theme.mix(Theme.mix(0x1AFFFFFF, 0x33FFFFFF, h), 0x995AB4FF, f));
        if (leading != null) {
            // Center the 8px icon in the leading slot.
            Paint.iconOnText(g, leading, x + (leadingWidth + 3 - 8) / 2f, y + (height - 8) / 2,
                    8f, Theme.mix(Theme.TEXT_MUTED, Theme.ACCENT, f));
        }
        super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }
}
