// Stand-in for the host's LivingEntityRenderState: a living entity as extracted for a frame, written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

/**
 * Only light here; the game's class also holds rotations, scale and pose.
 */
public class LivingEntityRenderState extends EntityRenderState {
    public int lightCoords;
}
