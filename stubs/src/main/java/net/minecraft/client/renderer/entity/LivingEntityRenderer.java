// Stand-in for the host's LivingEntityRenderer: renders living entities (draws nothing), written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public abstract class LivingEntityRenderer {
    /** Packed overlay coordinates: no white flash and no red hurt tint. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return 10 << 16;
    }
}
