// Stand-in for the host's RenderPipeline: a pipeline and its builder; nothing is compiled, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private RenderPipeline() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder withLocation(Identifier location) {
            return this;
        }

        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public Builder withSampler(String name) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            return this;
        }

        /**
         * Keeps none of the settings and checks nothing; the real builder throws when location or
         * a shader is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
