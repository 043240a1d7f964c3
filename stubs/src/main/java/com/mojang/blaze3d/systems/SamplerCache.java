// Stand-in for the host's SamplerCache: one shared sampler per filter, written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, f -> new GpuSampler());
    }
}
