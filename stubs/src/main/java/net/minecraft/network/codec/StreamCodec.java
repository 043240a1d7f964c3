// Stand-in for the host's StreamCodec: a plain placeholder written from the mod's calls.
package net.minecraft.network.codec;

public class StreamCodec {
}
