package com.sytelix.justreplay.gui.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * A clipped panel region with a smooth-scrolling column: {@link #add(AbstractWidget, int, int)}
 * registers widgets in panel-relative coordinates. {@link #layout()} moves them by whole pixels
 * and {@link #render} applies the sub-pixel remainder by translating the matrix, so motion stays
 * smooth while widget hit-testing works on integer positions.
 */
public final class ScrollArea {

    /** Immediate-mode decoration drawn beneath the widgets. Hover comes from the same
        scrolled space as the widgets. */
    @FunctionalInterface
    public interface Deco {
        void render(GuiGraphicsExtractor graphics, int px, int py, int w, int mouseX, int mouseY);
    }

    /**
     * Areas register themselves with the screen on construction, so creating one is enough to hook
     * it in.
     */
    private final GlassScreen screen;
    public int x, y, w, h;

    private record Item(AbstractWidget widget, int relX, int relY) { }
    private record DecoItem(Deco deco, int relY, int height) { }
    private final List<Item> items = new ArrayList<>();
    private final List<DecoItem> decos = new ArrayList<>();
    private int contentHeight;

    /**
     * The target can run ahead of the value currently shown. Reads that must agree with what is on
     * screen use get(), and scroll requests use target().
     */
    private final Anim.Value scroll = new Anim.Value(0, 18.0F);
    private boolean draggingBar;
    private double dragOffset;
    private final Anim.Value barHover = new Anim.Value(0, Theme.FAST);

    public ScrollArea(GlassScreen screen, int x, int y, int w, int h) {
        this.screen = screen;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        screen.registerArea(this);
    }

    /** Registers a widget at panel-relative coordinates (0,0 = top-left of the content
        area) and adds it to the screen as a clipped widget of this area. */
    public <T extends AbstractWidget> T add(T widget, int relX, int relY) {
        items.add(new Item(widget, relX, relY));
        screen.addClipped(this, widget);
        return widget;
    }

    /** Registers an immediate-mode decoration drawn beneath the widgets (clipped + scrolled). */
    public void deco(int relY, int height, Deco deco) {
        decos.add(new DecoItem(deco, relY, height));
    }

    public void setContentHeight(int height) {
        this.contentHeight = height;
    }

    public int contentHeight() {
        return contentHeight;
    }

    public float maxScroll() {
        return Math.max(0, contentHeight - h);
    }

    public float scrollTarget() {
        return scroll.target();
    }

    /** Places the scroll directly (clamped) — instantly or animated. */
    public void setScroll(float value, boolean instant) {
        float clamped = Math.max(0, Math.min(maxScroll(), value));
        if (instant) {
            scroll.snap(clamped);
        } else {
            scroll.to(clamped);
        }
    }

    /** Scrolls the minimum amount needed to bring a content span (rounded pixels) into view. */
    public void reveal(int top, int bottom) {
        // This compares against the target rather than the animated value, so repeated calls
        // during a glide don't stack extra offsets. The 4 px margin keeps the span off the clipped
        // edge.
        float view = scroll.target();
        if (top < view) {
            setScroll(top - 4, false);
        } else if (bottom > view + h) {
            setScroll(bottom - h + 4, false);
        }
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private boolean scrollable() {
        return contentHeight > h;
    }

    /** Moves the registered widgets to their current scrolled positions and hides the ones
        outside the visible region. */
    public void layout() {
        // The target is clamped again on every layout because contentHeight or h may have shrunk
        // since the last setScroll.
        float s = scroll.to(Math.max(0, Math.min(maxScroll(), scroll.target())));
        // Widgets move only by whole pixels. For example, s = 37.6 gives base 37, and render
        // applies the remaining 0.6 by translation.
        int base = (int) Math.floor(s);
        for (Item item : items) {
            int wy = y + item.relY - base;
            item.widget.setX(x + item.relX);
            item.widget.setY(wy);
            // A widget stays visible only while some of its rows overlap [y, y + h). render skips
            // invisible widgets.
            item.widget.visible = wy + item.widget.getHeight() > y && wy < y + h;
        }
    }

    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        layout();
        float s = scroll.get();
        float frac = s - (float) Math.floor(s);
        int base = (int) Math.floor(s);
        boolean inside = contains(mouseX, mouseY);
        // When the cursor is outside the area, hover is sent far away so clipped-off content never
        // lights up.
        int mx = inside ? mouseX : -10000;
        int my = inside ? mouseY : -10000;

        // Scissor and matrix are undone in reverse order. The scrollbar is drawn afterwards, so it
        // is neither clipped nor shifted by frac.
        g.enableScissor(x, y, x + w, y + h);
        g.pose().pushMatrix();
        g.pose().translate(0, -frac);
        for (DecoItem d : decos) {
            int dy = y + d.relY - base;
            if (dy + d.height > y && dy < y + h) {
                d.deco.render(g, x, dy, w, mx, my);
            }
        }
        for (Item item : items) {
            if (item.widget.visible) {
                item.widget.extractRenderState(g, mx, my, partialTick);
            }
        }
        g.pose().popMatrix();
        g.disableScissor();

        if (scrollable()) {
            renderBar(g, mouseX, mouseY, s);
        }
    }

    private int barHeight() {
        // The bar height is h * h / contentHeight, with a minimum of 12. For example, h = 100 and
        // contentHeight = 400 give 25. It is only called when scrollable, so contentHeight > h.
        return Math.max(12, (int) (h * ((float) h / contentHeight)));
    }

    private float barY(float s) {
        // max(1, …) keeps the division defined when nothing can scroll.
        return y + (h - barHeight()) * (s / Math.max(1f, maxScroll()));
    }

    private void renderBar(GuiGraphicsExtractor g, int mouseX, int mouseY, float s) {
        // The hit band runs from 6 px inside to 2 px outside the right edge, the same band
        // mouseClicked accepts.
        boolean near = draggingBar || mouseX >= x + w - 6 && mouseX < x + w + 2 && mouseY >= y && mouseY < y + h;
        float hv = barHover.to(near ? 1 : 0);
        float bw = 2 + hv;
        float bx = x + w - bw - 1;
        Paint.rect(g, bx, y + 1, bw, h - 2, bw / 2, Theme.fade(0x1AFFFFFF, 0.4f + hv * 0.6f));
        Paint.rect(g, bx, barY(s) + 1, bw, barHeight() - 2, bw / 2, Theme.mix(0x66FFFFFF, 0xB3FFFFFF, hv));
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (contains(mx, my) && scrollable()) {
            // Each wheel unit moves 24 px. A positive delta scrolls toward the top.
            setScroll(scroll.target() - (float) delta * 24, false);
            return true;
        }
        return false;
    }

    /** Starts a scrollbar drag when clicked (jumping to the click when on the gutter). */
    public boolean mouseClicked(double mx, double my) {
        if (!scrollable() || mx < x + w - 6 || mx >= x + w + 2 || my < y || my >= y + h) {
            return false;
        }
        float by = barY(scroll.get());
        // Grabbing the thumb keeps the grab point under the cursor. A click elsewhere in the
        // gutter centers the thumb on the cursor.
        dragOffset = my >= by && my < by + barHeight() ? my - by : barHeight() / 2.0;
        draggingBar = true;
        // This applies the position immediately, so a gutter click jumps without waiting for
        // motion.
        mouseDragged(my);
        return true;
    }

    public boolean mouseDragged(double my) {
        if (!draggingBar) {
            return false;
        }
        // t maps the thumb's top to 0..1 across the free track. setScroll clamps drags past either
        // end.
        float t = (float) ((my - dragOffset - y) / Math.max(1, h - barHeight()));
        setScroll(t * maxScroll(), true);
        return true;
    }

    public boolean mouseReleased() {
        boolean was = draggingBar;
        draggingBar = false;
        return was;
    }
}
