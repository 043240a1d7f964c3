// Stand-in for the host's CompiledRenderPipeline: a pipeline as the device took it, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class CompiledRenderPipeline {
    private final boolean valid;

    public CompiledRenderPipeline(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
