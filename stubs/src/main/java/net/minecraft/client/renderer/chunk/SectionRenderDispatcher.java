// Stand-in for the host's SectionRenderDispatcher: builds chunk sections (here none), written from the mod's calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    public class RenderSection {
    }
}
