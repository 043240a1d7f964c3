// Stand-in for the host's MappableRingBuffer: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer;

public class MappableRingBuffer {
}
