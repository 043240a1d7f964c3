// Stand-in for the host's Window: a headless window's size and GUI scale (1920x1080 at scale 2 by default).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle = 1L;
    private int width = 1920;
    private int height = 1080;
    private double guiScale = 2;

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Screen size equals framebuffer size here; the real window keeps them apart, and they differ
     * on high-DPI displays.
     */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /** GLFW's framebuffer-size callback: the framebuffer of window {@code window} took a new size. */
    public void onFramebufferResize(long window, int framebufferWidth, int framebufferHeight) {
        if (window != handle || framebufferWidth <= 0 || framebufferHeight <= 0) return;
        width = framebufferWidth;
        height = framebufferHeight;
    }
}
