// Stand-in for the host's Frustum: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
