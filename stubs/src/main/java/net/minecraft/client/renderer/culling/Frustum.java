// Stand-in for the host's Frustum: the view volume entities are culled against, written from the mod's calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
