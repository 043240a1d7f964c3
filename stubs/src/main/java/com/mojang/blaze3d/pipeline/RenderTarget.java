// Stand-in for the host's RenderTarget: a plain placeholder written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
