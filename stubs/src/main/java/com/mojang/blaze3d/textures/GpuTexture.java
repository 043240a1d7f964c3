// Stand-in for the host's GpuTexture: RGBA8 pixels in memory, bottom row first, written from the mod's calls.
package com.mojang.blaze3d.textures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private final ByteBuffer pixels;

    public GpuTexture(String label, int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The pixel bytes, four per pixel (R, G, B, A). */
    public ByteBuffer pixels() {
        return pixels;
    }

    public TextureFormat getFormat() {
        return TextureFormat.RGBA8;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    @Override
    public void close() {
    }
}
