// Stand-in for the host's WindowRenderState: window values read while rendering, written from the mod's calls.
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public float appropriateLineWidth = 1.0F;
}
