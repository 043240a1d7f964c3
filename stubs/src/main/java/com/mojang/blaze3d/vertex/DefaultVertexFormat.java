// Stand-in for the host's DefaultVertexFormat: the shared vertex layouts, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat();
}
