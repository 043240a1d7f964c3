// Stand-in for the host's GpuBufferSlice: a range of a buffer, written from the mod's calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
