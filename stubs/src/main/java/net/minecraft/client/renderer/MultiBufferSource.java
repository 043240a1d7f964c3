// Stand-in for the host's MultiBufferSource: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
