// Stand-in for the host's CameraRenderState: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
