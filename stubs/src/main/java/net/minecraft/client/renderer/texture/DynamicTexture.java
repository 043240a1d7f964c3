// Stand-in for the host's DynamicTexture: a texture made from a NativeImage it keeps, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.texture = new GpuTexture(label.get(), pixels.getWidth(), pixels.getHeight());
        this.textureView = new GpuTextureView(texture);
        upload();
    }

    /** Copies the image into the texture as RGBA bytes. */
    private void upload() {
        ByteBuffer out = texture.pixels();
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) {
                int argb = pixels.getPixel(x, y);
                int at = (x + y * pixels.getWidth()) * 4;
                out.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8))
                        .put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
            }
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
