/*
 * Wraps DynamicTexture, passing the label as its name supplier. When linear is true it replaces
 * the sampler with a cached clamp-to-edge, linearly filtered one; otherwise it keeps the inherited
 * sampler.
 */
package com.sytelix.justreplay.gui.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** Dynamic texture that can opt into linear, clamp-to-edge sampling. */
public final class JrTexture extends DynamicTexture {
    public JrTexture(String label, NativeImage pixels, boolean linear) {
        super(() -> label, pixels);
        if (linear) sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }
}
