// Stand-in for the host's GpuBuffer: plain bytes in memory, written from the mod's calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    private final ByteBuffer data;

    public GpuBuffer(int usage, long size) {
        this.data = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The buffer's bytes; offsets are absolute. */
    public ByteBuffer data() {
        return data;
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    /**
     * Frees nothing, so data stays usable after close; the real buffer is released.
     */
    @Override
    public void close() {
    }

    /** A window on a buffer's bytes, open while it is read or written. */
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
