// Stand-in for the host's TextureTarget: an off-screen render target, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        // useDepth is ignored: no depth texture, unlike the real class.
        super(label, width, height);
    }
}
