package com.sytelix.justreplay.gui.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

/** Editor notification: icon, title and optional detail over a translucent frame.
 *  {@link #show} either adds a new toast or updates the one already on screen in place,
 *  renewing its display time, so repeated notifications never stack. */
public final class GlassToast implements Toast {

    /**
     * One shared token lets getToast find the single instance, so at most one GlassToast is on
     * screen.
     */
    private static final Object TOKEN = new Object();
    private static final long DISPLAY = 3500L;

    private Icon icon;
    private int accent;               // ARGB
    private Component title;
    private Component detail;         // optional second line, null = one line

    private long shownAt = -1;        // toast-manager timestamp of the current display
    private boolean changed;          // content replaced since the last latch
    private Toast.Visibility wanted = Toast.Visibility.SHOW;
    private long displayLimit = DISPLAY;

    private GlassToast(Icon icon, int accent, Component title, Component detail) {
        this.icon = icon;
        this.accent = accent;
        this.title = title;
        this.detail = detail;
    }

    /** Shows a notification, or replaces the content of the one currently on screen and
     *  restarts its display time. */
    public static void show(Icon icon, int accent, Component title, Component detail) {
        ToastManager toasts = Minecraft.getInstance().getToastManager();
        // The cast holds because the lookup is made by this class.
        GlassToast existing = (GlassToast) toasts.getToast(GlassToast.class, TOKEN);
        if (existing != null) {
            existing.icon = icon;
            existing.accent = accent;
            existing.title = title;
            existing.detail = detail;
            existing.changed = true;   // restart the visibility window on the next update
        } else {
            toasts.addToast(new GlassToast(icon, accent, title, detail));
        }
    }

    @Override
    public Object getToken() {
        return TOKEN;
    }

    /** Width tracks the content, between 120 and 240 pixels. */
    public int width() {
        Font font = Minecraft.getInstance().font;
        int text = font.width(title);
        if (detail != null) text = Math.max(text, font.width(detail));
        // Text plus 36 px of icon and margins, clamped. A 100 px title gives 136. Long text does
        // not widen the toast past 240.
        return Math.max(120, Math.min(240, text + 36));
    }

    public int height() {
        return detail == null ? 26 : 32;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return wanted;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        // Latch the display time on the first update and on every content refresh.
        if (changed || shownAt < 0) {
            // fullyVisibleForMs is kept as the start of the current display. Later updates measure
            // from it.
            shownAt = fullyVisibleForMs;
            changed = false;
        }
        // The user's notification time multiplier scales the 3500 ms. A multiplier of 1.5 gives
        // 5250 ms.
        long limit = (long) (DISPLAY * manager.getNotificationDisplayTimeMultiplier());
        // Hides once the limit has passed since the latch. A refresh moves the latch forward and
        // keeps the toast up.
        wanted = fullyVisibleForMs - shownAt >= limit
                ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
        displayLimit = limit;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long timeSinceLastVisible) {
        int w = width(), h = height();

        Paint.shadow(g, 2, 2, w - 4, h - 4, 7f, 5f, 0x66000000);
        Paint.rect(g, 2, 2, w - 4, h - 4, 7f, 0xE61B212B, 0xE6131820);
        Paint.outline(g, 2, 2, w - 4, h - 4, 7f, 0x66FFFFFF, 0x1FFFFFFF);

        Paint.circle(g, 15, h / 2f, 7f, Theme.withAlpha(accent, 0x40));
        Paint.icon(g, icon, 10.5f, h / 2f - 4.5f, 9f, accent);

        if (detail == null) {
            g.text(font, title, 27, (h - 7) / 2, Theme.TEXT, false);
        } else {
            g.text(font, title, 27, 7, Theme.TEXT, false);
            // The detail is cut to fit the frame without an ellipsis.
            g.text(font, font.plainSubstrByWidth(detail.getString(), w - 34), 27, 18,
                    Theme.TEXT_DIM, false);
        }

        // Progress rail: the accent drains over the (possibly multiplied) display time.
        float progress = Anim.clamp01((float) (timeSinceLastVisible - shownAt) / Math.max(1, displayLimit));
        // The rail empties from the right as progress nears 1.
        Paint.rect(g, 8, h - 4, (w - 16) * (1f - progress), 1, 0.5f, Theme.withAlpha(accent, 0x99));
    }
}
