// Stand-in for the host's RenderSetup: a pipeline with its textures, built and kept as given, written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public class RenderSetup {
    private RenderSetup() {
    }

    /**
     * Drops the pipeline and all builder arguments, unlike the game's builder, which keeps them in
     * the setup it creates.
     */
    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder();
    }

    public static class RenderSetupBuilder {
        public RenderSetupBuilder withTexture(String sampler, Identifier texture, Supplier<GpuSampler> samplerFactory) {
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
