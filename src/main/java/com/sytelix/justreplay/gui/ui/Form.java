package com.sytelix.justreplay.gui.ui;

/**
 * A vertical cursor for building a scrollable panel page: each control is dropped at the current
 * row, the cursor advances, and {@link #end()} fixes the scroll extent. Spans select 1, 2 or n
 * columns so a page can mix stacked editors with 2-up rows.
 */
public final class Form {
    private final ScrollArea area;
    private final int width;
    private int y;
    private int rowHeight = Theme.ROW;

    public Form(ScrollArea area, int width) {
        this.area = area;
        this.width = width;
        // 2 px top inset; end() adds the matching 2 px at the bottom.
        this.y = 2;
    }

    public ScrollArea area() {
        return area;
    }

    public int width() {
        return width;
    }

    public int y() {
        return y;
    }

    // -------- row placement (1 / 2 / n columns) --------

    /** Place a widget at {@code col}, spanning {@code span} of {@code cols} equal columns. */
    public <T extends net.minecraft.client.gui.components.AbstractWidget> T put(T widget, int col, int span, int cols) {
        // Equal cells with 3 px gutters. For example, width 200 and 3 columns give (200 - 6) / 3 =
        // 64.67 per cell.
        float cell = (width - 3f * (cols - 1)) / cols;
        // Edges are rounded rather than widths, so neighbouring cells do not drift. Column 1 of 3
        // at width 200 spans x 68..132, which is 64 px wide.
        int x0 = Math.round(col * (cell + 3f));
        int x1 = Math.round((col + span) * (cell + 3f) - 3f);
        widget.setWidth(x1 - x0);
        area.add(widget, x0, y);
        return widget;
    }

    /** Left edge of {@code col} out of {@code cols} equal columns. */
    public int cellX(int col, int cols) {
        float cell = (width - 3f * (cols - 1)) / cols;
        return Math.round(col * (cell + 3f));
    }

    /** Width of a column span starting at the left edge. */
    public int cellWidth(int span, int cols) {
        float cell = (width - 3f * (cols - 1)) / cols;
        return Math.round(span * (cell + 3f) - 3f);
    }

    /** Place a widget in the current row at x offset {@code relX} with explicit {@code w} (sub-rows inside a cell). */
    public <T extends net.minecraft.client.gui.components.AbstractWidget> T at(T widget, int relX, int w) {
        widget.setWidth(w);
        area.add(widget, relX, y);
        return widget;
    }

    /** A small grey caption in the column, so side-by-side fields read. */
    public void caption(net.minecraft.network.chat.Component text, int col, int cols) {
        caption(text, col, 1, cols);
    }

    /** A caption spanning {@code span} columns, for a label set once above a wide row of fields. */
    public void caption(net.minecraft.network.chat.Component text, int col, int span, int cols) {
        int x0 = cellX(col, cols);
        int w = cellWidth(span, cols);
        String s = text.getString();
        // A caption does not move the cursor; it draws on the current row, and the caller
        // advances.
        area.deco(y, 9, (g, x, ly, aw, mx, my) -> {
            net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
            g.text(font, Paint.ellipsize(font, s, w - 2), x + x0 + 1, ly, Theme.TEXT_DIM, false);
        });
    }

    /** Place a widget in cell {@code col} of a {@code cols}-up row; {@link #next()} closes the row. */
    public <T extends net.minecraft.client.gui.components.AbstractWidget> T put(T widget, int col, int cols) {
        // put never advances y; several cells can share one row until next() is called.
        return put(widget, col, 1, cols);
    }

    /** A control that owns the whole row, advancing it. */
    public <T extends net.minecraft.client.gui.components.AbstractWidget> T full(T widget) {
        T w = put(widget, 0, 1, 1);
        // Advances by the widget's own height, not by rowHeight.
        next(widget.getHeight());
        return w;
    }

    /** Advance past a one-row control. */
    public void next() {
        next(rowHeight);
    }

    public void next(int height) {
        // The 3 px gap between rows matches the 3 px column gutter.
        y += height + 3;
    }

    public void space(int px) {
        y += px;
    }

    // -------- text --------

    public void header(net.minecraft.network.chat.Component title, Icon icon) {
        // 3 px above the header; the total advance is 16 with the 13 below.
        y += 3;
        String text = title.getString().toUpperCase(java.util.Locale.ROOT);
        area.deco(y, 10, (g, x, ly, aw, mx, my) -> {
            net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
            int hx = x + 1;
            if (icon != null) {
                Paint.iconOnText(g, icon, hx, ly + 1, 8f, Theme.ACCENT);
                hx += 11;
            }
            g.text(font, text, hx, ly + 1, Theme.TEXT_MUTED, false);
            // a hairline across the rest of the row
            int lx = hx + font.width(text) + 4;
            // The hairline is drawn only when there is room left after the text.
            if (lx < x + width - 2) {
                g.fill(lx, ly + 4, x + width - 2, ly + 5, 0x1FFFFFFF);
            }
        });
        y += 13;
    }

    public void text(java.util.function.Supplier<net.minecraft.network.chat.Component> text, int color) {
        area.deco(y, 10, (g, x, ly, aw, mx, my) -> {
            net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
            // The supplier is read on every draw so the text can change later. A null result draws
            // nothing.
            net.minecraft.network.chat.Component c = text.get();
            if (c != null) g.text(font, Paint.ellipsize(font, c.getString(), width - 4), x + 2, ly + 1, color, false);
        });
        y += 11;
    }

    public void paragraph(net.minecraft.network.chat.Component text, int color) {
        net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
        // Wrapping happens once, at build time, so the line count and height stay fixed. Each line
        // is 10 px, plus 2 px after the block.
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(text, width - 4);
        int top = y;
        area.deco(top, lines.size() * 10, (g, x, ly, aw, mx, my) -> {
            int py = ly + 1;
            for (net.minecraft.util.FormattedCharSequence line : lines) {
                g.text(font, line, x + 2, py, color, false);
                py += 10;
            }
        });
        y += lines.size() * 10 + 2;
    }

    /** Fix the scrollable extent; returns the final cursor y. */
    public int end() {
        // The content height includes a 2 px bottom margin that mirrors the top inset.
        area.setContentHeight(y + 2);
        return y;
    }
}
