// Stand-in for the host's GpuDevice: makes buffers and encoders in memory, written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.function.Supplier;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(usage, size);
    }

    /** Nothing is compiled headless; every pipeline is taken as valid. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(true);
    }

    /**
     * Fixed, like the alignment below; the real device reads both limits from the driver.
     */
    public int getMaxTextureSize() {
        return 16384;
    }

    public int getUniformOffsetAlignment() {
        return 256;
    }
}
