// Stand-in for the host's CommandEncoder: copies run at once in memory, drawing draws nothing, written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    /**
     * clearColor is ignored, so the texture keeps its pixels; the real encoder fills it with that
     * colour.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return new RenderPass();
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        return mapBuffer(buffer.slice(0, buffer.data().capacity()), read, write);
    }

    public GpuBuffer.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
        ByteBuffer whole = slice.buffer().data();
        ByteBuffer view = whole.slice((int) slice.offset(), (int) slice.length()).order(whole.order());
        return new GpuBuffer.MappedView() {
            @Override
            public ByteBuffer data() {
                return view;
            }

            @Override
            public void close() {
            }
        };
    }

    /** Copies a rectangle of pixels from one texture to another. */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
                                     int destX, int destY, int sourceX, int sourceY, int width, int height) {
        int sourceWidth = source.getWidth(0);
        int destWidth = destination.getWidth(0);
        for (int row = 0; row < height; row++) {
            ByteBuffer from = source.pixels().slice(((sourceY + row) * sourceWidth + sourceX) * 4, width * 4);
            destination.pixels().put(((destY + row) * destWidth + destX) * 4, from, 0, width * 4);
        }
    }

    /** Copies all pixels of a texture into a buffer at an offset, then runs the callback. */
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable done, int mipLevel) {
        ByteBuffer pixels = source.pixels();
        destination.data().put((int) offset, pixels, 0, pixels.capacity());
        // Runs before returning, on this thread; the real encoder defers it until the GPU copy is
        // done.
        done.run();
    }
}
