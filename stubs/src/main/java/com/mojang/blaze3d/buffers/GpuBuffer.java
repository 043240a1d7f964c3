// Stand-in for the host's GpuBuffer: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
}
