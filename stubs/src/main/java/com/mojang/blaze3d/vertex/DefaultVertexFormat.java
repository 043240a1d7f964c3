// Stand-in for the host's DefaultVertexFormat: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
