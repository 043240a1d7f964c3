// Stand-in for the host's DynamicTexture: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
