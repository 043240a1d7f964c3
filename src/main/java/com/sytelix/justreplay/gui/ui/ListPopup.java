/*
 * Builds a dropdown popup next to an anchor rectangle. The constructor sizes it from the widest
 * label and opens it downward or upward, whichever has room. render draws the backdrop, the
 * visible slice of rows at the animated scroll offset, a check beside the current index, a
 * highlight for hovered or keyboard rows, and a scrollbar. Clicks map a y position to a row
 * through indexAt and report it via onPick. The wheel and arrow keys move the scroll target, and
 * Enter picks the arrow-key row.
 */
package com.sytelix.justreplay.gui.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * A dropdown list popup: glass backdrop, scrollable rows, and the current value checked on the left.
 */
public final class ListPopup extends Popup {

    /**
     * Row height in GUI pixels; every y-to-index and scroll computation works in multiples of it.
     */
    private static final int ROW = 13;

    private final List<String> labels;
    private final int current;
    private final IntConsumer onPick;

    private final int rows;
    /**
     * Pixel offset of the list; render and indexAt read the eased value, while scrolled and
     * keyPressed step from the target.
     */
    private final Anim.Value scroll = new Anim.Value(0, 20);
    /**
     * Row moved by arrow keys; stays -1 until the first arrow press, so Enter does nothing before
     * that.
     */
    private int keyIndex = -1;

    public ListPopup(final int anchorX, final int anchorY, final int anchorW, final int anchorH, final int screenW,
            final int screenH, final Font font, final List<String> labels, final int current,
            final IntConsumer onPick) {
        this.labels = labels;
        this.current = current;
        this.onPick = onPick;

        int widest = 0;
        for (final String label : labels) widest = Math.max(widest, font.width(label));
        // 26 px covers the check column (text starts at x + 18) plus a right margin; at least the
        // anchor width, at most the screen width minus 8.
        this.w = Math.min(screenW - 8, Math.max(anchorW, widest + 26));

        // Open downward unless it doesn't fit and there is more room above; stay within the screen width.
        final int below = screenH - (anchorY + anchorH) - 6;
        final int above = anchorY - 6;
        // Rows that fit on the roomier side after 6 px padding, but never fewer than 3; e.g. 100
        // px below gives (100 - 6) / 13 = 7.
        final int maxRows = Math.max(3, (Math.max(below, above) - 6) / ROW);
        this.rows = Math.min(labels.size(), maxRows);
        this.h = rows * ROW + 6;
        this.x = Math.max(4, Math.min(anchorX, screenW - w - 4));
        // Below when it fits or when below is at least as roomy as above; otherwise above, with a
        // 2 px gap either way.
        this.y = below >= h || below >= above ? anchorY + anchorH + 2 : anchorY - h - 2;

        // Scrolls so the current row sits near the middle; e.g. 20 labels, 7 rows, current 12
        // gives min(13, 9) = 9 rows, or 117 px.
        if (current >= rows) scroll.snap(Math.min(labels.size() - rows, current - rows / 2) * ROW);
    }

    private float maxScroll() {
        // Offset that puts the last label at the bottom; 0 when every label fits.
        return Math.max(0, (labels.size() - rows) * ROW);
    }

    @Override
    public void render(final GuiGraphicsExtractor g, final Font font, final int mouseX, final int mouseY) {
        final float a = appear();
        g.pose().pushMatrix();
        // Slides in from 4 px above as appear() rises from 0 to 1.
        g.pose().translate(0, (1 - a) * -4);

        // Glass backdrop: drop shadow, gradient fill and rim.
        Paint.shadow(g, x, y + 2, w, h, 5, 8, Theme.fade(0x80000000, a));
        Paint.rect(g, x, y, w, h, 5, Theme.fade(0xF01A202A, a), Theme.fade(0xF0121720, a));
        Paint.outline(g, x, y, w, h, 5, Theme.fade(0x73FFFFFF, a), Theme.fade(0x26FFFFFF, a));

        final float s = scroll.get();
        final int first = (int) (s / ROW);
        g.enableScissor(x + 1, y + 3, x + w - 1, y + h - 3);
        // One extra row is drawn so a partly scrolled row at the bottom still shows; the scissor
        // clips the overflow.
        for (int i = first; i < Math.min(labels.size(), first + rows + 1); i++) {
            final float ry = y + 3 + i * ROW - s;
            // contains() keeps rows scrolled past the popup edge from lighting up.
            final boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + ROW
                    && contains(mouseX, mouseY);

            if (hover || i == keyIndex)
                Paint.rect(g, x + 3, ry, w - 6, ROW, 3, Theme.fade(0x2EFFFFFF, a));

            final boolean selected = i == current;
            if (selected)
                Paint.icon(g, Icon.CHECK, x + 6, ry + (ROW - 8) / 2f, 8,
                        Theme.fade(Theme.ACCENT, a));

            g.text(font, Paint.ellipsize(font, labels.get(i), w - 26),
                    x + 18, (int) ry + 3,
                    Theme.text(selected ? Theme.ACCENT : hover ? Theme.TEXT : Theme.TEXT_DIM, a), false);
        }
        g.disableScissor();

        if (labels.size() > rows) {
            // Thumb height is the visible fraction of the track, at least 10 px; e.g. 91 px track
            // with 7 of 20 rows gives about 31.9.
            final float bh = Math.max(10, (float) ((h - 6) * rows) / labels.size());
            // max(1, ...) keeps the division defined even when maxScroll() is 0.
            final float by = y + 3 + (h - 6 - bh) * (s / Math.max(1, maxScroll()));
            Paint.rect(g, x + w - 4, by, 2, bh, 1, Theme.fade(0x80FFFFFF, a));
        }
        g.pose().popMatrix();
    }

    private int indexAt(final double my) {
        // Inverse of the row y used in render; positions above the first or below the last label
        // give -1.
        final int i = (int) Math.floor((my - y - 3.0 + scroll.get()) / ROW);
        return i >= 0 && i < labels.size() ? i : -1;
    }

    @Override
    public boolean clicked(final double mx, final double my, final int button) {
        final int i = indexAt(my);
        if (i < 0) return false;
        onPick.accept(i);
        return true;
    }

    @Override
    public boolean scrolled(final double mx, final double my, final double delta) {
        // Steps from the target, not the eased value, so quick wheel turns add up; each notch
        // moves two rows, clamped to the scroll range.
        scroll.to(Math.max(0, Math.min(maxScroll(), scroll.target() - (float) delta * ROW * 2)));
        return true;
    }

    @Override
    public boolean keyPressed(final int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            // The first arrow press steps from the current value.
            final int base = keyIndex < 0 ? current : keyIndex;
            // Clamped to the list ends; no wrap-around.
            keyIndex = Math.max(0, Math.min(labels.size() - 1, base + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            final float top = keyIndex * (float) ROW;
            // Scrolls only as far as needed to bring the keyed row fully into view.
            if (top < scroll.target()) scroll.to(top);
            else if (top + ROW > scroll.target() + rows * ROW) scroll.to(top + ROW - rows * ROW);
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && keyIndex >= 0) {
            onPick.accept(keyIndex);
            return true;
        }
        return false;
    }
}
