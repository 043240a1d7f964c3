// Stand-in for the host's RenderPipelines: the shared pipelines the mod names, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderPipelines {
    /**
     * Built with no settings, unlike the host's pipelines.
     */
    public static final RenderPipeline TEXT = RenderPipeline.builder().build();
    public static final RenderPipeline TEXT_SEE_THROUGH = RenderPipeline.builder().build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().build();
}
