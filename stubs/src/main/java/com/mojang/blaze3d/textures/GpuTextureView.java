// Stand-in for the host's GpuTextureView: a view on a texture for sampling or drawing, written from the mod's calls.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
