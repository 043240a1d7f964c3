// Stand-in for the host's NativeImage: real pixels in an int ARGB array, PNG through javax.imageio, written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // Java zero-fills the array, so pixels start transparent black even when clear is false,
        // where the real class leaves that memory uninitialised.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(Format.RGBA, new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(Format format, InputStream in) throws IOException {
        BufferedImage buffered = ImageIO.read(in);
        if (buffered == null) {
            throw new IOException("not a readable image");
        }
        NativeImage image = new NativeImage(format, buffered.getWidth(), buffered.getHeight(), false);
        buffered.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        // Unchecked: width 4, (5, 0) reads pixel (1, 1); the real class throws for any point
        // outside.
        return pixels[x + y * width];
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        pixels[x + y * width] = argb;
    }

    /** Sets the pixel from ABGR (red in the low byte). */
    public void setPixelABGR(int x, int y, int abgr) {
        pixels[x + y * width] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        buffered.setRGB(0, 0, width, height, pixels, 0, width);
        try (var out = Files.newOutputStream(file)) {
            if (!ImageIO.write(buffered, "png", out)) {
                throw new IOException("no PNG writer");
            }
        }
    }

    @Override
    public void close() {
    }

    public enum Format {
        RGBA
    }
}
