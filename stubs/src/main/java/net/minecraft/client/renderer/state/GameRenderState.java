// Stand-in for the host's GameRenderState: the state extracted for a frame, written from the mod's calls.
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
