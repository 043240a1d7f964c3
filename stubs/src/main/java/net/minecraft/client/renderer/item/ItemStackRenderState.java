// Stand-in for the host's ItemStackRenderState: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
