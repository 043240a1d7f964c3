// Stand-in for the host's RenderTarget: a colour texture of blank RGBA pixels, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
    private final String label;
    public int width;
    public int height;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;

    protected RenderTarget(String label, int width, int height) {
        this.label = label;
        resize(width, height);
    }

    /** Replaces the colour texture with a blank one of the new size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (colorTexture != null) colorTexture.close();
        colorTexture = new GpuTexture(label, width, height);
        colorTextureView = new GpuTextureView(colorTexture);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }
}
