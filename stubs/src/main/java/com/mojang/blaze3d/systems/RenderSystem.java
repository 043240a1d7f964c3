// Stand-in for the host's RenderSystem: the one device and sampler cache, written from the mod's calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** Headless: every thread may render. */
    public static void assertOnRenderThread() {
    }
}
