// Stand-in for the host's SectionRenderDispatcher: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
}
