// Stand-in for the host's ByteBufCodecs: a plain placeholder written from the mod's calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
