// Stand-in for the host's Std140SizeCalculator: adds up std140 sizes, written from the mod's calls.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    public Std140SizeCalculator align(int alignment) {
        size = (size + alignment - 1) / alignment * alignment;
        return this;
    }

    private Std140SizeCalculator put(int alignment, int bytes) {
        align(alignment);
        size += bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        return put(4, 4);
    }

    public Std140SizeCalculator putInt() {
        return put(4, 4);
    }

    public Std140SizeCalculator putVec2() {
        return put(8, 8);
    }

    public Std140SizeCalculator putVec3() {
        return put(16, 12);
    }

    public int get() {
        return size;
    }
}
