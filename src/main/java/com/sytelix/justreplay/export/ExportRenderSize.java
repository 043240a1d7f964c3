package com.sytelix.justreplay.export;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.sytelix.justreplay.JustReplay;

import net.minecraft.client.Minecraft;

/// Locks the game window (and with it the main render target) to the export
/// resolution while an export runs, and restores the real window size once it
/// ends.
///
/// The render size is only changed through [#apply]; window resize events are
/// swallowed while locked, see [#onWindowResize].
public final class ExportRenderSize {
    /**
     * Static state, so one lock at a time. The real size fields only mean something once lock has
     * run.
     */
    private static boolean locked;
    private static int realWidth;
    private static int realHeight;

    private ExportRenderSize() {
    }

    public static boolean isLocked() {
        return locked;
    }

    /// Records the real window size and locks every resize event
    /// until [#unlock].
    public static void lock() {
        // A second lock keeps the size recorded by the first. Recording again would take the
        // export size as the real one.
        if (locked) {
            return;
        }

        Window window = Minecraft.getInstance().getWindow();
        ExportRenderSize.realWidth = window.getWidth();
        ExportRenderSize.realHeight = window.getHeight();
        ExportRenderSize.locked = true;
    }

    /// Whether the render device accepts a target of that size: both sides
    /// positive and within the maximum texture size.
    public static boolean fits(int width, int height) {
        // Example: with a maximum of 16384, 3840x2160 fits, while 0x720 or 20000x1080 do not.
        int maximum = RenderSystem.getDevice().getMaxTextureSize();
        return width > 0 && height > 0 && width <= maximum && height <= maximum;
    }

    /// Forces the game to render at the given size.
    ///
    /// Returns whether the main render target is at that size afterwards. On
    /// failure the real window size is put back.
    public static boolean apply(int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        if (!locked) {
            // Only resizes while an export holds the lock.
            return false;
        }

        RenderTarget target = minecraft.getMainRenderTarget();
        // Window and render target already at the size: nothing is resized and no screen is
        // rebuilt.
        if (window.getWidth() == width && window.getHeight() == height
                && target.width == width && target.height == height) {
            return true;
        }
        // Checked before anything changes, so a size that does not fit returns false and leaves
        // the current size in place.
        if (!ExportRenderSize.fits(width, height)) {
            return false;
        }

        try {
            window.setWidth(width);
            window.setHeight(height);
            ExportRenderSize.resize(minecraft, width, height);
        } catch (Throwable error) {
            // Put the real size back rather than leave a half applied resize.
            JustReplay.LOGGER.error("Cannot render at {}x{}", width, height, error);
            ExportRenderSize.restore(true);
            return false;
        }

        RenderTarget resized = minecraft.getMainRenderTarget();
        if (resized.width == width && resized.height == height) {
            return true;
        }

        // The render target did not take the requested size: refuse to render
        // at it.
        JustReplay.LOGGER.warn("Render target is {}x{} instead of {}x{}",
                resized.width, resized.height, width, height);
        ExportRenderSize.restore(true);
        return false;
    }

    /// Puts the real screen size back and unlocks resize events.
    public static void unlock() {
        if (!locked) {
            return;
        }

        // Cleared before restore, so screenWidth and screenHeight already report the render size
        // while the real size is put back.
        locked = false;
        ExportRenderSize.restore(false);
    }

    /**
     * With force, the real size is applied even when window and target already match it. apply
     * uses this after a failed or partial resize.
     */
    private static void restore(boolean force) {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        RenderTarget target = minecraft.getMainRenderTarget();
        if (window.getWidth() == realWidth && window.getHeight() == realHeight
                && target.width == realWidth && target.height == realHeight && !force) {
            return;
        }

        window.setWidth(realWidth);
        window.setHeight(realHeight);
        try {
            ExportRenderSize.resize(minecraft, realWidth, realHeight);
        } catch (Throwable error) {
            // Logged only, so that unlocking always completes.
            JustReplay.LOGGER.error("Cannot restore the render size to {}x{}",
                    realWidth, realHeight, error);
        }
    }

    /// Resizes the render targets and rebuilds the screens, which are laid out
    /// for the new size.
    private static void resize(Minecraft minecraft, int width, int height) {
        minecraft.gameRenderer.resize(width, height);
        minecraft.resizeGui();
    }

    /// The real window handler: while locked, records the real size and
    /// swallows the event. Returns whether the event was swallowed.
    ///
    /// The render target size is applied by [#apply] only.
    public static boolean onWindowResize(int width, int height) {
        if (!locked) {
            return false;
        }

        // A zero or negative size is not recorded, so the size restored later stays positive.
        if (width > 0 && height > 0) {
            // It becomes the size restored once the export ends.
            ExportRenderSize.realWidth = width;
            ExportRenderSize.realHeight = height;
        }
        return true;
    }

    /// The screen size to report: the real window while an export holds the
    /// render target at another resolution.
    public static int screenWidth(int renderWidth) {
        // Example: locked with a 1920x1080 window while rendering at 3840x2160, this reports 1920.
        return locked ? realWidth : renderWidth;
    }

    public static int screenHeight(int renderHeight) {
        return locked ? realHeight : renderHeight;
    }
}
