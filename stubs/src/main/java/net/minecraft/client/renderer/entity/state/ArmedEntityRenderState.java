// Stand-in for the host's ArmedEntityRenderState: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState {
}
