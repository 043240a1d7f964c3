// Stand-in for the host's EntityRenderState: an entity as extracted for a frame, written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
