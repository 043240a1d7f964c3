// Stand-in for the host's VertexFormat: a vertex layout and draw modes, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        TRIANGLES
    }
}
