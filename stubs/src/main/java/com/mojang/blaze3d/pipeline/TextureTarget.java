// Stand-in for the host's TextureTarget: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
