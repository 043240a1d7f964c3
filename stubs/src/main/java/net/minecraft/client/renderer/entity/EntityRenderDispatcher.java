// Stand-in for the host's EntityRenderDispatcher: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
