// Stand-in for the host's PacketFlow: a plain placeholder written from the mod's calls.
package net.minecraft.network.protocol;

public class PacketFlow {
}
