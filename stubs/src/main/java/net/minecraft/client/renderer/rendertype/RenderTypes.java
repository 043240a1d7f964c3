// Stand-in for the host's RenderTypes: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
