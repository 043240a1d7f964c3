package com.sytelix.justreplay.gui.ui;

import com.sytelix.justreplay.mixin.ScreenAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** Base screen for the glass UI. Subclasses draw panels under the widgets with
 *  {@link #renderPanels} and decorations above them with {@link #renderOverlay}. Scrollable
 *  areas register themselves via {@link #registerArea}; {@link #addClipped} registers a widget
 *  whose clicks are ignored outside its area. An open {@link Popup} blocks hover, clicks,
 *  scrolling and keys for everything underneath. */
public abstract class GlassScreen extends Screen {

    /**
     * Keyed by widget identity, so two widgets that compare equal still keep separate clip areas.
     */
    private final Map<GuiEventListener, ScrollArea> clipped = new IdentityHashMap<>();
    private final List<ScrollArea> areas = new ArrayList<>();
    /** The modal popup currently open, or null. */
    private Popup popup;
    // Tooltip hover bookkeeping, persisted across frames (see renderTooltip).
    private Tipped tipOwner;
    private String tipKey = "";
    private long tipSince;
    private Component tipText;
    private List<FormattedCharSequence> tipLines = List.of();
    /** A tooltip requested by {@link #deferTooltip}, drawn after the overlay. */
    private Component deferredTip;
    private int deferredX;
    private int deferredY;

    /** Whether the background is blurred and tinted behind the screen. */
    protected boolean blurBackground = true;
    /** Start of this screen's intro; {@link #intro()} eases from 0 to 1. */
    protected final long openedAt = Anim.now();

    protected GlassScreen(Component title) {
        super(title);
    }

    /** Registers a scroll area so it is rendered and receives input from this screen. */
    void registerArea(ScrollArea area) {
        areas.add(area);
    }

    /** Adds a widget whose clicks are clipped to {@code area}'s viewport. */
    <T extends AbstractWidget> void addClipped(ScrollArea area, T widget) {
        addWidget(widget);
        clipped.put(widget, area);
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        // Rebuilding the widgets also drops the registered areas, the clip entries and any open
        // popup, because they refer to the old widgets.
        clipped.clear();
        areas.clear();
        popup = null;
        // Forgetting the owner makes the next hovered widget restart the tooltip delay.
        tipOwner = null;
    }

    /** Requests a tooltip to be drawn at the given position when no other tooltip is shown. */
    public void deferTooltip(Component text, int mouseX, int mouseY) {
        deferredTip = text;
        deferredX = mouseX;
        deferredY = mouseY;
    }

    /** Whether tooltips should show at all on this screen. */
    protected boolean tooltipsEnabled() {
        return true;
    }

    public void openPopup(Popup popup) {
        this.popup = popup;
    }

    public void closePopup() {
        popup = null;
    }

    public boolean hasPopup() {
        return popup != null;
    }

    /** Blurs what is behind the screen (the panorama when there is no world) and washes it
     *  with the screen tint. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!blurBackground) return;
        if (minecraft.level == null) extractPanorama(g, partialTick);
        extractBlurredBackground(g);
        g.fillGradient(0, 0, width, height, Theme.SCRIM_TOP, Theme.SCRIM_BOTTOM);
    }

    /** Normalized 0 → 1 progress of the open animation (ease-out). */
    protected float intro() {
        return Anim.easeOutCubic(Anim.progress(openedAt, 220));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        boolean blocked = popup != null;
        // While a popup is open, the cursor is moved far off screen so nothing underneath shows
        // hover. The popup itself still gets the real coordinates.
        int mx = blocked ? -10000 : mouseX;
        int my = blocked ? -10000 : mouseY;

        renderPanels(g, mx, my, partialTick);
        for (ScrollArea area : areas) area.render(g, mx, my, partialTick);
        for (Renderable renderable : ((ScreenAccessor) this).justreplay$getRenderables()) {
            renderable.extractRenderState(g, mx, my, partialTick);
        }
        deferredTip = null;   // only tooltips deferred during renderOverlay are drawn
        renderOverlay(g, mx, my, partialTick);
        // A popup replaces all tooltips. A deferred tooltip shows only when no hovered Tipped
        // widget has a tooltip of its own.
        if (popup != null) {
            popup.render(g, font, mouseX, mouseY);
        } else if (tooltipsEnabled() && !renderTooltip(g, mouseX, mouseY) && deferredTip != null) {
            Paint.tooltip(g, font, deferredTip, deferredX, deferredY);
        }

        // Cleared after drawing, so a request never carries over into the next frame.
        deferredTip = null;
    }

    /** Draws the screen's glass panels and flat surfaces, UNDER every registered widget. */
    protected void renderPanels(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws decorations OVER every widget, at the top of the stack (below popups). */
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** The visible widget under the cursor that implements {@link Tipped}, if any. */
    private Tipped hoveredTipped() {
        for (GuiEventListener child : children()) {
            // Returns the first match in children() order.
            if (child instanceof AbstractWidget w && child instanceof Tipped t
                    && w.visible && w.isHovered()) {
                return t;
            }
        }
        return null;
    }

    /** Tracks hover time and draws the tooltip of the hovered {@link Tipped} widget after a
     *  short delay, fading it in. Returns whether a hovered widget has a tooltip. */
    private boolean renderTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Tipped owner = hoveredTipped();
        Component text = owner == null ? null : owner.tooltip();
        if (owner != tipOwner) {
            tipOwner = owner;
            String key = "";
            if (owner instanceof AbstractWidget w && text != null) {
                key = text.getString() + "@" + w.getX() + "," + w.getY();
            }
            // Same text, same spot: a grid re-rendered every tick must not re-trigger the fade.
            if (key.isEmpty() || !key.equals(tipKey)) tipSince = Anim.now();
            tipKey = key;
        }
        if (text == null) return false;
        // Compared by reference, so the lines are split again only when tooltip() returns a
        // different instance.
        if (text != tipText) {
            tipText = text;
            tipLines = font.split(text, 200);
        }
        // Tooltips wait 420 ms, then fade in over 90 ms. At 465 ms of hover, shown is 45 and alpha
        // is 0.5.
        long shown = Anim.now() - tipSince - Theme.TOOLTIP_DELAY;
        if (shown > 0) Paint.tooltip(g, font, tipLines, mouseX, mouseY, Anim.clamp01(shown / 90f));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        if (popup != null) {
            // The popup is captured first because clicked() may close it or open another one. Only
            // the original is cleared, so a popup opened by the click survives.
            Popup p = popup;
            // A click outside the popup closes it. A click inside closes it only when clicked()
            // returns true. Either way the click is consumed.
            if (!p.contains(mx, my) || p.clicked(mx, my, button)) {
                if (popup == p) popup = null;
            }
            return true;
        }
        // Scroll areas get the click before any widget does.
        for (ScrollArea area : areas) if (area.mouseClicked(mx, my)) return true;
        for (GuiEventListener child : children()) {
            ScrollArea area = clipped.get(child);
            // A clipped widget ignores clicks outside its area's viewport, so rows scrolled out of
            // view can't be pressed.
            if (area != null && !area.contains(mx, my)) continue;
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                // Only the left button starts a drag.
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double my = event.y();
        // Drags never reach anything underneath an open popup.
        if (popup != null) return true;
        for (ScrollArea area : areas) if (area.mouseDragged(my)) return true;
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean bar = false;
        // Uses a non-short-circuit or, so every area releases its bar even after one has reported
        // true.
        for (ScrollArea area : areas) bar |= area.mouseReleased();
        if (bar) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling goes only to the popup, and the popup's answer is returned.
        if (popup != null) return popup.scrolled(mx, my, sy);
        for (ScrollArea area : areas) if (area.mouseScrolled(mx, my, sy)) return true;
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (popup != null) {
            // Escape closes the popup rather than the screen.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) popup = null;
            else popup.keyPressed(keyCode);
            return true;
        }
        return super.keyPressed(event);
    }
}
