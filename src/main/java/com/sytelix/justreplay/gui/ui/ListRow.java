/*
 * Draws a GlassButton row laid out left to right: an optional dot, an optional icon, and the
 * label, with a detail and an optional action icon pinned to the right. The builder setters return
 * ListRow so they can be chained. extractContents records the mouse x for drawContent, which uses
 * it to decide whether the pointer is over the action strip. That flag drives the action hover
 * fade and the tooltip() choice. onClick uses the same actionX boundary to run the action instead
 * of the normal press.
 */
package com.sytelix.justreplay.gui.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A list row: optional status dot and icon, a label on the left, a dimmed detail right-aligned, and an
 * optional action icon at the right edge.
 */
public class ListRow extends GlassButton {

    /**
     * ARGB dot color; because 0 means none, a fully transparent black dot cannot be requested.
     */
    private int dot; // 0 = no status dot
    /**
     * Never null: detail(null) stores an empty string.
     */
    private String detail = "";
    private Supplier<Icon> action;
    private Runnable onAction;
    private Component actionTip;
    private final Anim.Value actionHover = new Anim.Value(0, Theme.FAST);
    /**
     * Set during drawing and read by tooltip(), so it reflects the last drawn frame.
     */
    private boolean overAction;
    /**
     * Mouse x saved by extractContents, since drawContent gets no mouse coordinates.
     */
    private int lastMouseX;

    public ListRow(final Component label, final Button.OnPress onPress) {
        super(label, onPress);
        style(Style.ROW);
    }

    /**
     * Covariant overrides keep the chained type ListRow.
     */
    @Override
    public ListRow icon(final Icon icon) {
        super.icon(icon);
        return this;
    }

    @Override
    public ListRow selected(final BooleanSupplier selected) {
        super.selected(selected);
        return this;
    }

    @Override
    public ListRow tip(final Component tip) {
        super.tip(tip);
        return this;
    }

    public ListRow dot(final int color) {
        this.dot = color;
        return this;
    }

    public ListRow detail(final String detail) {
        this.detail = detail == null ? "" : detail;
        return this;
    }

    /**
     * The icon supplier is read on every draw, so the shown icon can follow changing state;
     * onAction runs on click whenever an icon is set.
     */
    public ListRow action(final Supplier<Icon> icon, final Component tip, final Runnable onAction) {
        this.action = icon;
        this.actionTip = tip;
        this.onAction = onAction;
        return this;
    }

    @Override
    public Component tooltip() {
        return overAction ? actionTip : super.tooltip();
    }

    private int actionX() {
        // The action strip is the last 14 px of the row; its highlight is drawn 13 px wide from
        // here.
        return getX() + width - 14;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean isDoubleClick) {
        // Clicks in the action strip run the action and skip the row's normal press.
        if (action != null && event.x() >= actionX()) {
            onAction.run();
            return;
        }

        super.onClick(event, isDoubleClick);
    }

    @Override
    protected void drawContent(final GuiGraphicsExtractor g, final Font font, final int x, final int y, final int w,
            final int h, final float hover, final float on, final float alpha) {
        final int color = textColor(hover, on, alpha);
        final int ty = Paint.textY(y, h);
        int left = x + 5;

        if (dot != 0) {
            Paint.circle(g, left + 2.5f, ty + 3.5f, 2.5f, Theme.fade(dot, alpha));
            // 5 px dot plus a 4 px gap.
            left += 9;
        }

        final Icon ic = currentIcon();
        if (ic != null) {
            Paint.iconOnText(g, ic, left, ty, 8,
                    Theme.text(on > 0 ? Theme.ACCENT : Theme.TEXT_DIM, alpha));
            left += 12;
        }

        int right = x + w - 5;
        // Reset on every draw so the flag cannot stay true once the pointer leaves or no action is
        // set.
        overAction = false;
        if (action != null) {
            final int ax = actionX();
            overAction = isHovered() && lastMouseX >= ax;
            // The eased 0..1 value doubles as the highlight alpha and the icon color blend.
            final float a = actionHover.to(overAction ? 1 : 0);
            Paint.rect(g, ax, y + 1, 13, h - 2, 3, Theme.fade(0x33FFFFFF, a));
            Paint.iconOnText(g, action.get(), ax + 2.5f, ty, 8,
                    Theme.text(Theme.mix(Theme.TEXT_MUTED, Theme.TEXT, Math.max(a, hover * 0.6f)), alpha));
            right = ax - 3;
        }

        // Detail keeps up to two fifths of the remaining width and yields the rest to the label.
        String shownDetail = detail;
        int dw = detail.isEmpty() ? 0 : font.width(detail);
        // E.g. 100 px between left and right caps the detail at 40 px, so a 60 px detail is
        // ellipsized.
        if (dw > (right - left) * 2 / 5) {
            shownDetail = Paint.ellipsize(font, detail, (right - left) * 2 / 5);
            dw = shownDetail.isEmpty() ? 0 : font.width(shownDetail);
        }
        if (dw > 0) {
            final int detailColor = Theme.mix(Theme.TEXT_MUTED, Theme.TEXT_DIM, on);
            g.text(font, shownDetail, right - dw, ty, Theme.text(detailColor, alpha), false);
            // Leaves a 5 px gap between the label and the detail.
            right -= dw + 5;
        }

        // Clamped at 0 so a crowded row yields an empty label rather than a negative width.
        final String label = label(font, Math.max(0, right - left));
        g.text(font, label, left, ty, color, false);
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partialTick) {
        // Stored before delegating, so drawing done during this call sees this frame's pointer
        // position.
        lastMouseX = mouseX;
        super.extractContents(g, mouseX, mouseY, partialTick);
    }
}
