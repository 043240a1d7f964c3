// Stand-in for the host's ItemInHandLayer: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
