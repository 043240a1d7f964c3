// Stand-in for the host's TextureFormat: pixel layouts of textures, written from the mod's calls.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8(4);

    private final int pixelSize;

    TextureFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }
}
