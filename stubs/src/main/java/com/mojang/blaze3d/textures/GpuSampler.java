// Stand-in for the host's GpuSampler: how a texture is sampled, written from the mod's calls.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
