package com.sytelix.justreplay.editor.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Render types for overlay images: the text pipeline, depth-tested or not, sampling the
 * image texture with linear filtering clamped to the edges.
 */
final class ImageRenderType {
    private ImageRenderType() {}

    /** A lightmapped textured quad type for {@code texture}, optionally drawn through walls. */
    static RenderType image(Identifier texture, boolean throughWalls) {
        // The name varies only by throughWalls; the texture is bound through the setup. Clamping
        // to the edge keeps linear filtering from blending in the opposite border at the quad
        // edges.
        return RenderType.create("justreplay_overlay_image" + (throughWalls ? "_see_through" : ""),
                RenderSetup.builder(throughWalls ? RenderPipelines.TEXT_SEE_THROUGH : RenderPipelines.TEXT)
                        .withTexture("Sampler0", texture,
                                () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                        .useLightmap()
                        .sortOnUpload()
                        .createRenderSetup());
    }
}
