/*
 * A single-choice widget that splits its width into equal segments, one per value, and draws a
 * sliding highlight pill under the selected one. The constructor precomputes each value's label,
 * plain string and optional icon; rendering derives the segment width from the current width,
 * animates the pill toward the selected index and picks one of three cell layouts: icon above
 * text, side by side, or icons only. The hovered segment is recorded during rendering and read by
 * tooltip(), so tooltips follow the last drawn frame. A click maps its x position to a segment and
 * fires onChange only when the index changes.
 */
package com.sytelix.justreplay.gui.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A segmented control drawn entirely in code: one rounded track, one animated "sliding
 * pill" under the active choice, icon+label cells, brighter label color on hover.
 */
public class Segmented<T> extends AbstractWidget implements Tipped {

    private final List<T> values;
    private final List<Component> labels = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final Icon[] icons;
    private final Consumer<T> onChange;
    private int index;
    /**
     * Animated fractional index of the pill; with a target of index each frame, a value of 1.5
     * places the pill halfway between segments 1 and 2.
     */
    private final Anim.Value slide;
    private int hovered = -1;
    private Component tip;

    public Segmented(List<T> values, T initial, Function<T, Component> labeler, Function<T, Icon> icons, Consumer<T> onChange) {
        super(0, 0, 0, Theme.ROW, Component.empty());
        this.values = values;
        this.onChange = onChange;
        this.icons = new Icon[values.size()];
        for (int i = 0; i < values.size(); i++) {
            Component label = labeler.apply(values.get(i));
            labels.add(label);
            texts.add(label.getString());
            this.icons[i] = icons == null ? null : icons.apply(values.get(i));
        }
        // An initial value absent from the list (indexOf gives -1) falls back to the first
        // segment.
        this.index = Math.max(0, values.indexOf(initial));
        this.slide = new Anim.Value(index, Theme.NORMAL);
    }

    /** Starts the pill at the previous value so it glides to the current one. */
    public Segmented<T> slideFrom(T previous) {
        int i = values.indexOf(previous);
        if (i >= 0) {
            // Snapping sets the animated position at once; the next render's slide.to(index) then
            // glides from here to the current selection.
            slide.snap(i);
        }
        return this;
    }

    public T value() {
        return values.get(index);
    }

    public void select(T value) {
        // Changes the selection without invoking onChange; values not in the list are ignored.
        int i = values.indexOf(value);
        if (i >= 0) {
            index = i;
        }
    }

    private boolean stacked() {
        // Only the first value's icon is checked to allow stacking.
        return height >= 22 && icons.length > 0 && icons[0] != null;
    }

    /** Icon-only mode: a label too wide for its segment renders as its icon alone, with the
        full text as a hover tooltip. */
    private boolean iconsOnly(Font font, float segment) {
        boolean stacked = stacked();
        for (int i = 0; i < texts.size(); i++) {
            // Example, side by side: a 40px label with an icon needs 40 + 9 + 3 + 6 = 58, so a
            // 50px segment fails.
            int need = font.width(texts.get(i)) + (icons[i] != null && !stacked ? Theme.ICON + 3 : 0) + 6;
            if (need > segment) {
                // The scan stops at the first label that doesn't fit, and the result depends only
                // on whether that value has an icon; later overflowing labels are not examined.
                return icons[i] != null;
            }
        }
        return false;
    }

    public Segmented<T> tip(Component tip) {
        this.tip = tip;
        return this;
    }

    @Override
    public Component tooltip() {
        Font font = Minecraft.getInstance().font;
        // Per-segment labels replace the shared tip only in icons-only mode, using the hovered
        // index from the last render.
        if (hovered >= 0 && iconsOnly(font, (float) width / values.size())) {
            return labels.get(hovered);
        }
        return tip;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int n = values.size();
        float seg = (float) width / n;
        int x = getX(), y = getY();
        // Example: width 90, three values, seg 30; mouseX - x = 89 gives 2. The min keeps the
        // right edge from reaching n.
        hovered = isHovered() ? Math.min(n - 1, (int) ((mouseX - x) / seg)) : -1;
        float alpha = active ? 1.0f : 0.45f;

        Paint.rect(g, x, y, width, height, Theme.RADIUS_M, Theme.fade(Theme.FIELD, alpha));
        Paint.outline(g, x, y, width, height, Theme.RADIUS_M, Theme.fade(0x2EFFFFFF, alpha));
        float pos = slide.to(index);
        // Example: pos 1.5 and seg 30 give px = x + 46.
        float px = x + 1 + pos * seg;
        Paint.rect(g, px, y + 1, seg - 2, height - 2, Theme.RADIUS_M - 1, Theme.fade(0x8C5AB4FF, alpha), Theme.fade(0x662F86E0, alpha));
        Paint.outline(g, px, y + 1, seg - 2, height - 2, Theme.RADIUS_M - 1, Theme.fade(0x998FD0FF, alpha), Theme.fade(0x335AB4FF, alpha));

        boolean iconsOnly = iconsOnly(font, seg);
        boolean stacked = stacked() && !iconsOnly;

        for (int i = 0; i < n; i++) {
            float sx = x + i * seg;
            boolean sel = i == index;
            int color = Theme.text(sel || i == hovered ? Theme.TEXT : Theme.TEXT_DIM, alpha);
            Icon icon = icons[i];

            if (stacked) {
                int gap = 2;
                // Centers the icon, the gap and a 7px text line vertically; a 24px row gives a top
                // offset of (24 - 9 - 2 - 7) / 2 = 3.
                float top = y + (height - Theme.ICON - gap - 7) / 2f;
                if (icon != null) {
                    Paint.icon(g, icon, sx + (seg - Theme.ICON) / 2, top, Theme.ICON, color);
                }
                String text = Paint.ellipsize(font, texts.get(i), (int) seg - 4);
                g.text(font, text, Math.round(sx + (seg - font.width(text) + 1) / 2), Math.round(top + Theme.ICON + gap), color, false);
            } else {
                // Side by side. A caption wider than its segment drops to its icon alone and
                // the full text becomes a hover tooltip.
                String text = iconsOnly ? "" : Paint.ellipsize(font, texts.get(i),
                        (int) seg - 6 - (icon != null ? Theme.ICON + 3 : 0));
                int tw = text.isEmpty() ? 0 : font.width(text);
                if (tw == 0) {
                    if (icon != null) {
                        Paint.iconCentered(g, icon, sx, y, seg, height, Theme.ICON, color);
                    }
                } else {
                    int textY = Paint.textY(y, height);
                    int content = (icon != null ? Theme.ICON + 3 : 0) + tw - 1;
                    // Example: seg 60, text 30 with an icon gives content 12 + 30 - 1 = 41 and cx
                    // = sx + 9.5, rounded when drawn.
                    float cx = sx + (seg - content) / 2;
                    if (icon != null) {
                        Paint.iconOnText(g, icon, Math.round(cx), textY, Theme.ICON, color);
                        cx += Theme.ICON + 3;
                    }
                    g.text(font, text, Math.round(cx), textY, color, false);
                }
            }
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int n = values.size();
        // Clamped to 0..n-1 so clicks on the outer edge pixels still map to a valid segment.
        int i = Math.max(0, Math.min(n - 1, (int) ((event.x() - getX()) / ((float) width / n))));
        if (i != index) {
            index = i;
            onChange.accept(values.get(i));
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
