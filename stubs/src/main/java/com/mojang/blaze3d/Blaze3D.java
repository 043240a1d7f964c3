// Stand-in for the host's Blaze3D: the render clock, written from the mod's calls.
package com.mojang.blaze3d;

public class Blaze3D {
    /** Seconds since an arbitrary start, as a double. */
    public static double getTime() {
        // Uses System.nanoTime; the real method reads GLFW's timer.
        return System.nanoTime() / 1.0E9;
    }
}
