// Stand-in for the host's ItemStackRenderState: an item as extracted for rendering, written from the mod's calls.
package net.minecraft.client.renderer.item;

/**
 * Empty here; the game's class holds the item model's layers to draw.
 */
public class ItemStackRenderState {
}
