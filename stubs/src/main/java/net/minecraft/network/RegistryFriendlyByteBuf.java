// Stand-in for the host's RegistryFriendlyByteBuf: a plain placeholder written from the mod's calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
