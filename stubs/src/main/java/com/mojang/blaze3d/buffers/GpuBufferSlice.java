// Stand-in for the host's GpuBufferSlice: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
