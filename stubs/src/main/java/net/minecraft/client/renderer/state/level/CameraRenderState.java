// Stand-in for the host's CameraRenderState: the camera as extracted for a frame, written from the mod's calls.
package net.minecraft.client.renderer.state.level;

/**
 * Empty here; the game's class holds the camera position and orientation.
 */
public class CameraRenderState {
}
